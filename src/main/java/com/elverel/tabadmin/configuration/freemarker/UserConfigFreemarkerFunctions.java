package com.elverel.tabadmin.configuration.freemarker;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * This class contains any FreeMarker Templating Language functions that store
 * state. This is how we can handle multiple ports with FreeMarker, which
 * has no native loops or variables.
 */
public final class UserConfigFreemarkerFunctions {
  /** `s_port` is set to at least two values during the processing of a
   * template: `null`, and then the argument passed to the `setPort` function.
   * It's used as an instance state variable.
   */
  static Integer s_port = null;

  private UserConfigFreemarkerFunctions() {
  }

  /** FreeMarker function supporting the "\<#setPort\>" macro. This macro is
   * intended to help with updating a "server port" number.
   */
  public static class SetPort implements TemplateMethodModelEx {
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() != 1) throw new TemplateModelException("SetPort requires a single integer argument");
          if (!(args.get(0) instanceof SimpleNumber))
            throw new TemplateModelException("Not an integer:" + args.get(0) + " class: " + args.get(0).getClass());
          // Fractional numbers are truncated by intValue. The value is shared static state that
          // lasts across templates until it is set again.
          s_port = ((SimpleNumber)args.get(0)).getAsNumber().intValue();
          return s_port;
      }
  }
  /** FreeMarker function supporting the "\<#incrPort\>" macro. This macro is
   * supposed to be easier to read when re-mapping ports for the multi-port
   * variables
   */
  public static class IncrPort implements TemplateMethodModelEx {
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (args.size() > 1) throw new TemplateModelException("IncrPort requires zero or one arguments");
          // setPort must have run before this call, because s_port starts as null.
          if (s_port == null) throw new TemplateModelException("You must call setPort before calling incrPort");
          int incr = 1;
          if (!args.isEmpty()) {
              if (!(args.get(0) instanceof SimpleNumber)) throw new TemplateModelException("Not an integer:" + args.get(0));
              // A negative argument decrements the port. No range check applies, so the result can
              // go below 0 or above 65535.
              incr = ((SimpleNumber)args.get(0)).getAsNumber().intValue();
          }
          // The port changes in place, so each incrPort call moves on from the value the previous
          // call left, e.g. setPort(8000) then incrPort twice gives 8002.
          s_port = s_port + incr;
          return s_port;
      }
  }
  /** FreeMarker function supporting the "\<#getPort\>" macro. This macro is
   * supposed to be easier to read when re-mapping ports for the multi-port
   * variables
   */
  public static class GetPort implements TemplateMethodModelEx {
      @Override
      public Object exec(final List args) throws TemplateModelException {
          if (!args.isEmpty()) throw new TemplateModelException("GetPort takes no arguments");
          if (s_port == null)
            throw new TemplateModelException("You must call setPort before calling getport");
          return s_port;
      }
  }

}
