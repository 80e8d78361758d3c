package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * One duration event (beginEvent/endEvent), kept under "eventId;key" until it is reported.
 */
public class Event {
	/** record type, AnalyticsConstants.eventDurationFlag */
	public int m_type;
	/** time of the latest beginEvent, in ms */
	public long m_beginTime_int;
	/** number of beginEvent calls */
	public int m_clickNum;
	/** attributes as "k1:v1,k2:v2" */
	public String m_dict;
	/** seconds between the latest begin and its end */
	public long m_totalTime;
}
