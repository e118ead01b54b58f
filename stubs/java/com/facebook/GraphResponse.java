/* Stand-in for the Facebook SDK's GraphResponse (see FacebookSdk). */
package com.facebook;

public class GraphResponse {
}
