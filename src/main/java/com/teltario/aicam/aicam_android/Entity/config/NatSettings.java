/*
 * Declares a subtype of NatConfig that adds no fields, methods or constructors of its own.
 */
package com.teltario.aicam.aicam_android.Entity.config;

import com.teltario.natapi.NatConfig;

public class NatSettings extends NatConfig
{
}
