/*
 * Holds string constants for HTTP requests: one root value plus relative paths, each starting with
 * a slash, for login, album paging, publishing and comments.
 */
package com.meldeto.service.http;

/**
 * The urls that will be used when send http request
 */
public class Urls {

	public static final String URL_ROOT = "service.example/app";
	
	public static final String LOGIN = "/login";
	
	public static final String GET_ALBUM_PAGE = "/album/page";
	
	public static final String PUBLISH_DATE = "/publish/date";
	public static final String PUBLISH_MOOD = "/publish/mood";
	public static final String PUBLISH_LETTER = "/loveletter/pub";
	public static final String PUBLISH_NEWS = "/news/pub";
	
	public static final String PUBLISH_COMMENT = "/comment/publish";
	public static final String GET_COMMENT_LIST = "/comment/lists";
}
