package com.meldeto.service.cwhttp;

/**
 * A request that TokenVendingMachineService sends; returns the reply text.
 */
public abstract class Request {

	public abstract String executeRequest();
}
