/*
 * Stand-in for the Telvetia agent platform library, which no registry serves:
 * how the function matrix reads the vehicle's data.
 */
package com.telvetia.ai.voice.platform.agent.api.functionMatrix;

import java.util.List;
import java.util.Map;

public interface DataQueryInterface {

    Map<String, String> query(List<String> keys);
}
