/*
 * Declares an empty package-private class with no members.
 */
package com.pelvanor.filetransferapp.util;

class Constants {}
