/*
 * Declares a concrete provider class that inherits all of its behaviour from
 * AnatomicalSuggestionsProvider.
 */
package com.ixrivan.providers;

import fensator.library.providers.AnatomicalSuggestionsProvider;

public class GooglePlayAnatomicalSuggestionsProvider extends AnatomicalSuggestionsProvider {}
