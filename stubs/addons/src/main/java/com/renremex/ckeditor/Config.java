// Replacement for the renremex CKEditor add-on's Config: the CKEditor 5 configuration, one JSON value per key.
package com.renremex.ckeditor;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;
import elemental.json.JsonValue;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

public class Config implements Serializable {
    private final Map<Constants.ConfigType, JsonValue> configs = new EnumMap<>(Constants.ConfigType.class);

    public Map<Constants.ConfigType, JsonValue> getConfigs() {
        return configs;
    }

    public void setEditorToolBar(Constants.Toolbar[] items) {
        JsonArray toolbar = Json.createArray();
        for (Constants.Toolbar item : items) toolbar.set(toolbar.length(), item.name());
        configs.put(Constants.ConfigType.toolbar, toolbar);
    }

    // Sizes are pixel numbers ("8", "12") or CKEditor's named sizes; supportAllValues keeps sizes not in the list.
    public void setFontSize(boolean supportAllValues, String... sizes) {
        JsonArray options = Json.createArray();
        for (String s : sizes)
            options.set(options.length(), s.matches("\\d+(\\.\\d+)?") ? Json.create(Double.parseDouble(s)) : Json.create(s));
        JsonObject fontSize = Json.createObject();
        fontSize.put("options", options);
        fontSize.put("supportAllValues", supportAllValues);
        configs.put(Constants.ConfigType.fontSize, fontSize);
    }

    public void setPlaceHolder(String text) {
        configs.put(Constants.ConfigType.placeholder, Json.create(text));
    }

    public void setUILanguage(Constants.Language language) {
        configs.put(Constants.ConfigType.language, Json.create(language.name()));
    }

    JsonObject toJson() {
        JsonObject json = Json.createObject();
        configs.forEach((k, v) -> json.put(k.name(), v));
        return json;
    }
}
