/*
 * Finds the largest packet that reaches an address unfragmented by running ping with fragmentation
 * forbidden on a background thread, shrinking the size by one byte per try. The parser reads each
 * output line and sets replied and pending, which run() checks after each ping to report through
 * onFound or onFailed.
 */
package com.cylara.acsdk.helper;

import com.cylara.utils.Log;
import com.cylara.utils.ShellRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MtuTester implements Runnable {
  public final ShellRunner parser = new ShellRunner() {
    @Override
    public boolean onLine(Pattern pattern, String line) {
      // Any line reaching the parser clears pending, so run() can tell a ping that printed
      // something from one that printed nothing.
      pending = false;
      if (line.contains("bytes from")) { // ok
        replied = true;
        Log.info("MTUTest", line);
      } else if (logAll) {
        Log.info("MTUTest", line);
      }
      return replied;
    }
  };
  public static final List<Pattern> PATTERNS = createPatterns();
  public final String address;
  public final boolean logAll;
  public boolean replied;
  /**
   * Volatile because stop() may set it from another thread; run() checks it only before each ping,
   * so a ping in progress still finishes.
   */
  public volatile boolean done;
  public boolean pending;

  public MtuTester(String address, boolean logAll) {
    this.address = address;
    this.logAll = logAll;
  }

  public void start() {
    replied = false;
    done = false;
    new Thread(this).start();
  }

  public void stop() {
    done = true;
  }

  public static List<Pattern> createPatterns() {
    List<Pattern> patterns = new ArrayList<>();
    patterns.add(Pattern.compile(".*bytes from.*")); // ok
    patterns.add(Pattern.compile(".*Frag needed and DF set.*"));
    patterns.add(Pattern.compile(".*Message too long.*"));
    return patterns;
  }

  @Override
  public void run() {
    // Walk the packet size down from 1500 until a ping gets through without fragmentation.
    final int minSize = 1500;
    int size = 0;
    // Tries options 1500 down to 1429, which is 72 sizes; the first try sends a 1472-byte payload,
    // and a reply to it reports an MTU of 1500.
    for (int option = minSize; !done && option > (minSize - 72); option--) {
      // 28 bytes of IP and ICMP headers
      size = option - 28;
      String command = "ping -c 3" + " -i 0.2" + " -W 1" + " -s " + size + " -M do " + address;
      pending = true;
      Log.info("MTUTest", "ping " + size + " " + address);
      parser.setFilter(PATTERNS, null);
      parser.run(command);
      if (replied) {
        done = true;
        onFound(address, option);
      } else if (pending) {
        done = true;
        onFailed(address);  // not reply
      }
    }
  }

  public void onFound(String address, int mtu) {
    Log.info("MTUTest", "address:" + address + ", mtu:" + mtu);
  }

  public void onFailed(String address) {
    Log.info("MTUTest", "address:" + address);
  }
}
