/*
 * Empty fragment that only inherits the title from BaseFragment.
 */
package com.taldemex.usims;

public class LanguageCurrencyFragment extends BaseFragment {
}
