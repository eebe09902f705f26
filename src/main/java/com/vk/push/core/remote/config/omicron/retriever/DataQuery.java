/*
 * Holds the parameters of a config fetch, filled through a chained Builder. build() insists on an
 * environment, and every other field may stay null. RequestBuilder reads the package-private
 * fields directly when it assembles the POST body.
 */
package com.vk.push.core.remote.config.omicron.retriever;

import com.vk.push.core.remote.config.omicron.OmicronEnvironment;
import com.vk.push.core.remote.config.omicron.fingerprint.OmicronFingerprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataQuery {
    final Integer version;
    final String condition;
    final Map<String, String> segments;
    final OmicronEnvironment environment;
    final String userId;
    /**
     * The builder's own list is handed over, not copied, so this field is never null and an unset
     * query carries an empty list.
     */
    final List<OmicronFingerprint> fingerprints;

    private DataQuery(Builder builder) {
        version = builder.version;
        condition = builder.condition;
        segments = builder.segments;
        environment = builder.environment;
        userId = builder.userId;
        fingerprints = builder.fingerprints;
    }

    public Integer getVersion() {
        return version;
    }

    public String getCondition() {
        return condition;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Integer version;
        private String condition;
        private Map<String, String> segments;
        private OmicronEnvironment environment;
        private String userId;
        private final List<OmicronFingerprint> fingerprints = new ArrayList<>();

        public Builder version(Integer version) {
            this.version = version;
            return this;
        }

        public Builder condition(String condition) {
            this.condition = condition;
            return this;
        }

        public Builder segments(Map<String, String> segments) {
            this.segments = segments;
            return this;
        }

        public Builder environment(OmicronEnvironment environment) {
            this.environment = environment;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Appends rather than replaces. Two calls with lists of sizes 2 and 1 leave three
         * fingerprints, duplicates included.
         */
        public Builder fingerprints(List<OmicronFingerprint> fingerprints) {
            this.fingerprints.addAll(fingerprints);
            return this;
        }

        public DataQuery build() {
            // Only the environment is checked. Version, condition, segments and userId stay null
            // when unset, and RequestBuilder then leaves their keys out of the body.
            if (environment == null) {
                throw new IllegalArgumentException("environment is required");
            }
            return new DataQuery(this);
        }
    }
}
