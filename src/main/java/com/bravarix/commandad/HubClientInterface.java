/*
 * Receives hub replies keyed by player ID string; GeoIPReceived and LogoReceived default to doing
 * nothing, so implementers need only the seven abstract methods.
 */
package com.bravarix.commandad;

/**
 * Callbacks from HubClient; GetMemberID is read on every hub connect.
 */
public interface HubClientInterface {
	void VideoComplete(String PlayerID);
	void VideoError(String PlayerID);
	void BannerComplete(String PlayerID);
	void BannerError(String PlayerID);
	void LinkReceived(String PlayerID, String Url, String Message);
	void OnServerId(Integer ServerID);
	int GetMemberID();
	default void GeoIPReceived(String PlayerID, String Country) {}
	default void LogoReceived(String Url, String Message, String Link) {}
}
