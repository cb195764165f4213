/*
 * Collects metric labels in insertion order through chained calls; the fixed-key helpers all go
 * through addLabel, and build hands the map to the metrics helper.
 */
package kd.epm.emr.common.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/** The labels of one business metric: model, business model, domain and free labels. */
public class MetricsLabelBuilder {
    private final Map<String, String> labels = new LinkedHashMap<>();

    public static MetricsLabelBuilder create() {
        return new MetricsLabelBuilder();
    }

    public MetricsLabelBuilder modelId(Object modelId) {
        return addLabel("modelId", modelId);
    }

    public MetricsLabelBuilder bizModelId(Object bizModelId) {
        return addLabel("bizModelId", bizModelId);
    }

    public MetricsLabelBuilder domainId(Object domainId) {
        return addLabel("domainId", domainId);
    }

    public MetricsLabelBuilder addLabel(String key, Object value) {
        // Values become strings and null becomes an empty string; putting a key again replaces its
        // value but keeps its first position.
        labels.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public MetricsLabelBuilder addLabels(Map<String, ?> values) {
        if (values != null) {
            // Each entry goes through addLabel, so the same null and string rules apply.
            values.forEach(this::addLabel);
        }
        return this;
    }

    public Map<String, String> build() {
        // The builder's own map is returned, so later addLabel calls still change what an earlier
        // build returned.
        return labels;
    }
}
