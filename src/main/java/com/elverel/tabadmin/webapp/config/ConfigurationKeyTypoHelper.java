/*
 * Suggests existing configuration keys that look like a mistyped key. Each candidate is scored by
 * getSimilarityIfSimilarEnough, which combines the Jaccard distance with the Levenshtein distance
 * divided by the two strings' combined length. A candidate is kept only when both distances and
 * the smaller of the normalized Levenshtein and average stay under fixed thresholds. Scores are
 * whole percentages. getSimilarKeys then drops any candidate whose score is more than twice the
 * best score.
 */
package com.elverel.tabadmin.webapp.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.text.similarity.JaccardDistance;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationKeyTypoHelper {

    private static Logger s_logger = LoggerFactory.getLogger(ConfigurationKeyTypoHelper.class);

    public static Map<String, Integer> getSimilarKeys(String givenKey, Set<String> currentKeys) {
        Map<String, Integer> closeKeys = new HashMap<>();

        s_logger.debug("Looking for keys similar to: {}", givenKey);
        for (String currentKey : currentKeys) {
            Optional<Integer> distance = getSimilarityIfSimilarEnough(givenKey, currentKey);
            if (distance.isPresent()) {
                // The candidates come from a Set, so each key gets at most one entry.
                closeKeys.put(currentKey, distance.get());
                s_logger.debug(currentKey + ": " + distance.get());
            }
        }

        s_logger.debug("Getting rid of key guesses we feel less confident about.");
        closeKeys = cullBadGuessesIfWeHaveAGoodOne(closeKeys);

        return closeKeys;
    }

    public static Optional<Integer> getSimilarityIfSimilarEnough(String proposedKey, String actualKey) {
        final double jacDistance = new JaccardDistance().apply(proposedKey, actualKey);
        final int levDistance = LevenshteinDistance.getDefaultInstance().apply(proposedKey, actualKey);
        final int totalStringLength = proposedKey.length() + actualKey.length();
        // Dividing by both lengths together halves the scale: one edit between two 10-character
        // keys gives 1/20 = 0.05.
        final double levDistanceOverLength = (double) levDistance / (double) totalStringLength;
        final double maxDistance = Math.max(jacDistance, levDistanceOverLength);
        final double averageDistance = (jacDistance + levDistanceOverLength) / 2;
        final double distanceThreshold = 0.35;
        final double smallestDistanceThreshold = 0.23;

        // Both measures must be at most 0.35, so a close edit distance cannot make up for a large
        // Jaccard distance.
        if (maxDistance > distanceThreshold) {
            return Optional.empty();
        } else {
            // Example: a Jaccard distance of 0.30 and a normalized Levenshtein of 0.10 give max
            // 0.30, which passes, and an average of 0.20. The minimum is 0.10, which is below
            // 0.23, so the result is 10.
            final double avgOrLevIfItsLower = Math.min(levDistanceOverLength, averageDistance);

            if (avgOrLevIfItsLower < smallestDistanceThreshold) {
                // Scaled to a percentage and rounded, so 0.125 becomes 13.
                long round = Math.round(avgOrLevIfItsLower * 100);
                int toInt = Math.toIntExact(round);
                return Optional.of(toInt);
            } else {
                // If distance is simply too far, no guess here
                return Optional.empty();
            }
        }

    }

    /**
     * If there is any key that's a close match, just give the best guesses: entries whose distance is more than
     * twice the smallest distance are removed.
     */
    public static Map<String, Integer> cullBadGuessesIfWeHaveAGoodOne(Map<String, Integer> keyToDistanceIndex) {
        if (keyToDistanceIndex.isEmpty()) {
            return keyToDistanceIndex;
        } else {
            int min = keyToDistanceIndex.values().stream().min(Integer::compareTo).get();
            // Mutates and returns the given map. With a minimum of 4, scores up to 8 stay and 9 is
            // removed. A minimum of 0 removes every non-zero score.
            keyToDistanceIndex.entrySet().removeIf(i -> i.getValue() - min > min);
        }
        return keyToDistanceIndex;
    }
}
