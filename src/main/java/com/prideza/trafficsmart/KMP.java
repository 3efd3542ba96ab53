/*
 * Finds successive occurrences of a byte pattern in a data array using Knuth-Morris-Pratt
 * matching. failure[q] holds the length of the longest proper prefix of pattern[0..q] that is also
 * its suffix; for "abab" the values are 0, 0, 1, 2. Each nextIndex call resumes at idx and returns
 * the next match start or -1. Matches never overlap, because q restarts at 0 on each call.
 */
package com.prideza.trafficsmart;

public class KMP {
    byte[] data;
    byte[] pattern;
    int[] failure;
    int idx;
    public KMP(byte[] data, byte[] pattern) {
        this.data = data;
        this.pattern = pattern;
        failure = new int[pattern.length];
        for (int q = 1, l = 0; q < pattern.length; q++) {
            while (l > 0 && pattern[l] != pattern[q]) {
                l = failure[l - 1];
            }
            if (pattern[l] == pattern[q]) {
                l++;
            }
            failure[q] = l;
        }
    }
    public int nextIndex() {
        for (int q = 0; idx < data.length;) {
            while (q > 0 && pattern[q] != data[idx]) {
                q = failure[q - 1];
            }
            if (pattern[q] == data[idx]) {
                q++;
            }

            idx++;
            if (q == pattern.length) {
                return idx - pattern.length;
            }
        }
        return -1;
    }
}
