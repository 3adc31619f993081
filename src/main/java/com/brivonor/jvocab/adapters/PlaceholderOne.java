/*
 * An empty package-private class that declares no fields, constructors or methods.
 */
package com.brivonor.jvocab.adapters;

class PlaceholderOne { }
