/*
 * Redeclares, each with @Override, the ten methods inherited from RtCustomLog: five letter-named
 * pairs, one taking a tag and message and one also taking a Throwable, all returning boolean.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.util.RtCustomLog;

/**
 * Logging interface used by the SDK.
 *
 */
public interface RtLog extends RtCustomLog {
    @Override
    boolean d(String tag, String msg);

    @Override
    boolean d(String tag, String msg, Throwable e);

    @Override
    boolean e(String tag, String msg);

    @Override
    boolean e(String tag, String msg, Throwable e);

    @Override
    boolean i(String tag, String msg);

    @Override
    boolean i(String tag, String msg, Throwable e);

    @Override
    boolean v(String tag, String msg);

    @Override
    boolean v(String tag, String msg, Throwable e);

    @Override
    boolean w(String tag, String msg);

    @Override
    boolean w(String tag, String msg, Throwable e);
}
