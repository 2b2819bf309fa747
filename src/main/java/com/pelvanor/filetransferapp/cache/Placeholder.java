/*
 * Declares an empty package-private class that has no members at all.
 */
package com.pelvanor.filetransferapp.cache;

class Placeholder
{
}
