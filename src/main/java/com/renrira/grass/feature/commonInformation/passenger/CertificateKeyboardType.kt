/*
 * Picks a certificate keyboard type: category 1 gives IdCard, and any other category gives
 * Passport.
 */
package com.renrira.grass.feature.commonInformation.passenger

enum class CertificateKeyboardType {
    IdCard,
    Passport;

    companion object {
        fun fromCategory(category: Int): CertificateKeyboardType =
            if (category == 1) IdCard else Passport
    }
}
