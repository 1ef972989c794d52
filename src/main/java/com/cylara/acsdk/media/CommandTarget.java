package com.cylara.acsdk.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A receiver of named commands on a channel. Targets join their channel when made; send hands a
 * command to the first target of the channel, by priority, that has a handler for it, or else
 * offers the message to each target's handleMessage until one takes it.
 */
public class CommandTarget {
    /**
     * Maps each channel to its targets, highest priority first. Access only while holding this
     * map's lock.
     */
    private static final Map<String, List<CommandTarget>> CHANNELS = new HashMap<>();

    public final String channel;
    public final int priority;
    public final Object owner;
    /**
     * This map is read by send without a lock, so fill it before other threads send on the
     * channel.
     */
    public final Map<String, CommandHandler> commandHandlers = new HashMap<>();

    public CommandTarget(String channel, int priority, Object owner) {
        this.channel = channel;
        this.priority = priority;
        this.owner = owner;
        synchronized (CHANNELS) {
            List<CommandTarget> targets = CHANNELS.get(channel);
            if (targets == null) {
                CHANNELS.put(channel, targets = new ArrayList<>());
            }
            targets.add(this);
            // The sort is stable and descending, so targets with equal priority keep their join
            // order and the earlier one wins.
            targets.sort((a, b) -> Integer.compare(b.priority, a.priority));
        }
    }

    public boolean handleMessage(Object message) {
        return false;
    }

    /**
     * The static map holds a target until it is released. The channel's list may be left empty.
     */
    public void release() {
        synchronized (CHANNELS) {
            List<CommandTarget> targets = CHANNELS.get(channel);
            if (targets != null) {
                targets.remove(this);
            }
        }
    }

    public static boolean send(String channel, String command, Object message) {
        List<CommandTarget> targets;
        synchronized (CHANNELS) {
            List<CommandTarget> list = CHANNELS.get(channel);
            // Copy the list under the lock and call out unlocked, so handlers can create or
            // release targets without ConcurrentModificationException.
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (CommandTarget target : targets) {
            CommandHandler handler = target.commandHandlers.get(command);
            if (handler != null) {
                handler.handle(message);
                return true;
            }
        }
        // This second pass runs only if no target had a handler for the command. The default
        // handleMessage declines.
        for (CommandTarget target : targets) {
            if (target.handleMessage(message)) {
                return true;
            }
        }
        return false;
    }
}
