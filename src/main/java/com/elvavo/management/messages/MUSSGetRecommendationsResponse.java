/*
 * Response holding a list of UserRecommendation entries, registered for Jackson as
 * "GetRecommendationsResponse". The list is null until set or first added to; removeRecommendation
 * and sortResults treat null as empty.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.elvavo.management.messages.dto.UserRecommendation;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@JsonTypeName("GetRecommendationsResponse")
public class MUSSGetRecommendationsResponse extends MUSSResponse {
    private static final long serialVersionUID = 2153493462359152702L;

    private List<UserRecommendation> recommendations;

    public List<UserRecommendation> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<UserRecommendation> recommendations) {
        this.recommendations = recommendations;
    }

    /**
     * Creates the list on first add, so callers need not call setRecommendations first.
     */
    public void addRecommendation(UserRecommendation recommendation) {
        if (recommendations == null) {
            recommendations = Lists.newArrayList();
        }

        recommendations.add(recommendation);
    }

    /**
     * Matches username and carrierName case-insensitively; the loop keeps the last match, so at
     * most one entry goes per call. A null argument matches nothing, while an entry with a null
     * username or carrierName throws NullPointerException.
     */
    public void removeRecommendation(String username, String carrierName) {
        if (recommendations != null) {
            UserRecommendation recommendationToRemove = null;

            for (UserRecommendation recommendation : recommendations) {
                if (recommendation.getUsername().equalsIgnoreCase(username)
                        && recommendation.getCarrierName().equalsIgnoreCase(carrierName)) {
                    recommendationToRemove = recommendation;
                }
            }

            if (recommendationToRemove != null) {
                recommendations.remove(recommendationToRemove);
            }
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("recommendations", recommendations)
                .toString();
    }

    /**
     * Orders MUTUAL_FRIENDS entries first, and among them the higher count first. Example: counts
     * "5" and "3" give -1, so 5 sorts ahead; "2" and "7" give 1.
     */
    public void sortResults() {
        if (recommendations != null) {
            Collections.sort(recommendations, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareRecommendations((UserRecommendation) o1, (UserRecommendation) o2);
                }

                public int compareRecommendations(UserRecommendation r1, UserRecommendation r2) {
                    int retval = -1;

                    if (r1.getReason().equals(r2.getReason())
                            && r1.getReason().equals(UserRecommendation.RecommendationReason.MUTUAL_FRIENDS)) {
                        // additionalInformation must hold a decimal integer for MUTUAL_FRIENDS
                        // entries, otherwise parseInt throws NumberFormatException and the sort
                        // stops.
                        int f1 = Integer.parseInt(r1.getAdditionalInformation());
                        int f2 = Integer.parseInt(r2.getAdditionalInformation());

                        if (f1 <= f2) {
                            retval = (f1 == f2 ? 0 : 1);
                        }
                    } else if (!r1.getReason().equals(r2.getReason())) {
                        // When the reasons differ and neither is MUTUAL_FRIENDS, this also yields
                        // 1.
                        retval = (r1.getReason().equals(UserRecommendation.RecommendationReason.MUTUAL_FRIENDS)) ? -1 : 1;
                    } else {
                        retval = 0;
                    }

                    return retval;
                }
            });
        }
    }
}
