/*
 * Enumerates the two multipart modes, STRICT and BROWSER_COMPATIBLE.
 */
package fr.welmevio.httplink.orgapachehttp.entity.mime;

public enum HttpMultipartMode
{
	STRICT,
	BROWSER_COMPATIBLE;
}
