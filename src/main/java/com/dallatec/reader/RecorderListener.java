/*
 * Gathers the five packet listener interfaces into one type, so one object can take settings,
 * triple, profile, short-array and short callbacks.
 */
package com.dallatec.reader;

import com.dallatec.reader.protocol.ProfileListener;
import com.dallatec.reader.protocol.SettingsListener;
import com.dallatec.reader.protocol.ShortArrayListener;
import com.dallatec.reader.protocol.ShortListener;
import com.dallatec.reader.protocol.TripleListener;

public interface RecorderListener extends SettingsListener, TripleListener, ProfileListener,
        ShortArrayListener, ShortListener
{
}
