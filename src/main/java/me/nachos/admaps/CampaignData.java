/*
 * Plain holder for one downloaded campaign, filled by Campaigns. Here segments holds 6 columns of
 * 4 map tiles, and start and end bound when it is shown.
 */
package me.nachos.admaps;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class CampaignData{

	public  String																		message;
	public	BufferedImage															image;
	public  ArrayList<ArrayList<MapWrapper>>	segments;
	public  Date																start;
	public  Date																end;
	public  List<String>																geos;
	public  List<String>																rewards;
}
