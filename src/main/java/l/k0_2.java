package l;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a parameter of MainActivity.configureFlutterEngine. */
@Target(ElementType.PARAMETER)
public @interface k0_2 {
}
