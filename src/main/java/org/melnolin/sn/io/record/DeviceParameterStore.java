package org.melnolin.sn.io.record;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.TreeMap;

/**
 * Content of a device's parameters.json: name, virtual and owner flags, and per message number its
 * argument length and description.
 */
class DeviceParameterStore {

  @JsonInclude(JsonInclude.Include.NON_NULL)
  static class MessageParameters {
    public Integer length;
    public String description;
  }

  public String name;
  public boolean virtual;
  public String owner;
  public Map<Integer, MessageParameters> messages = new TreeMap<>();

  DeviceParameterStore(String name, boolean virtual, String owner, Map<Integer, Integer> lengths, Map<Integer, String> descriptions) {
    this.name = name;
    this.virtual = virtual;
    this.owner = owner;
    lengths.forEach((k, v) -> messages.computeIfAbsent(k, m -> new MessageParameters()).length = v);
    descriptions.forEach((k, v) -> messages.computeIfAbsent(k, m -> new MessageParameters()).description = v);
  }
}
