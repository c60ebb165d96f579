package com.ralnoro.tkts.stats;

/**
 * One statistic for the statistics log: a timemark's name, count, max, mean, min and total, and
 * the overall error count since the statistics object was created.
 */
public class StatisticItem
{
	/**
	 * The name of the timemark.
	 */
	private String name;
	/**
	 * The number of measurements.
	 */
	private long count;
	/**
	 * The largest measurement.
	 */
	private double max;
	/**
	 * The mean of the measurements.
	 */
	private double mean;
	/**
	 * The smallest measurement.
	 */
	private double min;
	/**
	 * The measurements added together.
	 */
	private long total;
	/**
	 * The overall error count.
	 */
	private long errors;
	/**
	 * Creates a statistic.
	 * @param name the name of the timemark.
	 * @param count the number of measurements.
	 * @param max the largest measurement.
	 * @param mean the mean of the measurements.
	 * @param min the smallest measurement.
	 * @param total the measurements added together.
	 * @param errors the overall error count.
	 */
	public StatisticItem(String name,long count,double max,double mean,double min,long total,long errors)
	{
		this.name=name;
		this.count=count;
		this.max=max;
		this.mean=mean;
		this.min=min;
		this.total=total;
		this.errors=errors;
	}
	/**
	 * Gets the statistic on one line.
	 * @return the name and figures.
	 */
	@Override
	public String toString()
	{
		return name+" count="+count+" max="+max+" mean="+mean+" min="+min+" total="+total+" errors="+errors;
	}
}
