/*
 * Declares a package-private class with no fields or methods.
 */
package com.pelvanor.filetransferapp.customviews;

class EmptyPlaceholderB {
}
