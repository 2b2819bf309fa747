/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelvanor.filetransferapp.cache;

class Marker
{
}
