package com.meldeto.util;

/**
 * The Gson the models parse server JSON with; GsonWithTime2 holds the configuration.
 */
public class GsonWithTime extends GsonWithTime2 {
}
