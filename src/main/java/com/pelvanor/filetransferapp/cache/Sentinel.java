/*
 * Declares an empty package-private class, holding no fields or methods.
 */
package com.pelvanor.filetransferapp.cache;

class Sentinel
{
}
