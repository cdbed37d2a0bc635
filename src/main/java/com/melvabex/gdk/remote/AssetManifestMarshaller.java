/*
 * Declares an empty class with no fields or methods.
 */
package com.melvabex.gdk.remote;

public class AssetManifestMarshaller{

}
