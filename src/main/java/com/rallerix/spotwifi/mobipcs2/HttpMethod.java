/*
 * The two request kinds the HTTP worker dispatches on: a plain GET, or a POST that carries a body.
 */
package com.rallerix.spotwifi.mobipcs2;

public enum HttpMethod
{
  GET, POST
}
