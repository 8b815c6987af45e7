package com.cyvetix.data;

/**
 * Data that needs to use to display/select language from language select dialog
 */

public class LanguageData {

    public Boolean mIsSelected;
    public String mLanguage;
}
