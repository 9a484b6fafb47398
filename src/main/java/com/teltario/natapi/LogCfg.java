package com.teltario.natapi;

/**
 * Logging settings of the tunnel library.
 */
public class LogCfg {
    public int log_file_flags;
    public int log_level;
    public int log_file_size;
    public int log_rotate_number;
    public int disable_console_log;
    public String log_flag_file;
}
