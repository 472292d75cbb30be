package com.meldeto.service.cwhttp;

/**
 * Marker interface for credentials classes.
 */
public interface ICwCredentials {
	
	
}
