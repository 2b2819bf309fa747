/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelvanor.filetransferapp.collections;

class EmptyMarker {}
