/*
 * Four plain string fields, each null until assigned, with no validation.
 */
package com.teltario.natapi;

public class UserPort {
      public String external_data;
      public String local_data;
      public String external_ctl;
      public String local_ctl;
}
