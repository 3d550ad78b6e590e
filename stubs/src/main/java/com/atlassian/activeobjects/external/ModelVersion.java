// Stand-in for the ActiveObjects model version: a dotted number, compared part by part.
package com.atlassian.activeobjects.external;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class ModelVersion implements Comparable<ModelVersion> {
    private final int[] parts;

    private ModelVersion(int[] parts) {
        int n = parts.length;
        while (n > 1 && parts[n - 1] == 0) {
            n--;
        }
        this.parts = Arrays.copyOf(parts, n);
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public String toString() {
        return Arrays.stream(parts).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
