// Stand-in for the widget engine's widget description: the public fields the plug-in reads and
// writes.
package org.sytavik.wbpalmstar.widgetone.dataservice;

import java.util.ArrayList;

public class WWidgetData {
	public String m_appId;
	public String m_appkey;
	public String m_widgetName;
	public String m_ver;
	public String m_channelCode;
	public int m_wgtType;
	public String m_widgetPath;

	public String[] disablePlugins;
	public String[] disableRootWindows;
	public String[] disableSonWindows;
	public ArrayList<String> disablePluginsList = new ArrayList<String>();
	public ArrayList<String> disableRootWindowsList = new ArrayList<String>();
	public ArrayList<String> disableSonWindowsList = new ArrayList<String>();
}
