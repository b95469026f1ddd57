// Stand-in for Parse.ly's page metadata type (not served); the app passes none.
package com.parsely.parselyandroid;

public class ParselyMetadata {
}
