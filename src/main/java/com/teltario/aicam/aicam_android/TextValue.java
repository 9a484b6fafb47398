/*
 * Holds one string set at construction and never changed; the no-argument constructor leaves it
 * null.
 */
package com.teltario.aicam.aicam_android;

public class TextValue
{
    private String text;

    public TextValue()
    {
    }

    public TextValue(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
