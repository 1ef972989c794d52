/*
 * Collects timestamped trace lines in one shared instance and hands them to a listener once per
 * reset; nothing is recorded while no listener is set.
 */
package com.cylara.acsdk.helper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class TraceLog {
  public interface Listener {
    void onFlush(int version, List<String> lines);
  }

  public static class Holder {
    public static final TraceLog INSTANCE = new TraceLog();
  }

  public final SimpleDateFormat dateFormat;
  public final List<String> lines;
  public Listener listener;

  /**
   * Set by the first flush, so later flushes do nothing until reset() clears it.
   */
  public boolean flushed;

  public static TraceLog getInstance() {
    return Holder.INSTANCE;
  }

  private TraceLog() {
    dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    lines = Collections.synchronizedList(new LinkedList<String>());
  }

  public void reset() {
    lines.clear();
    flushed = false;
    log("TraceLog start ...");
  }

  /**
   * Synchronized also because the shared SimpleDateFormat is not safe for concurrent use.
   */
  public synchronized void log(String line) {
    if (listener != null) {
      lines.add("[" + dateFormat.format(new Date()) + "] " + line);
    }
  }

  public synchronized void logFormat(String format, Object... args) {
    if (listener != null) {
      lines.add("[" + dateFormat.format(new Date()) + "] " + String.format(format, args));
    }
  }

  public synchronized void flush(int version) {
    if (listener != null && !flushed) {
      flushed = true;
      // The listener gets the live list, which is cleared as soon as onFlush returns, so it must
      // copy any lines it keeps.
      listener.onFlush(version, lines);
      lines.clear();
    }
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }
}
