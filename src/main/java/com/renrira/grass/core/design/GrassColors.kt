/*
 * Supplies the app's named colors from two fixed palettes, with a single switch between them.
 * installTheme writes one volatile flag, and every public color is a getter that passes a light
 * and a dark value through themed. The flag is read again on each access, so a read after
 * installTheme sees the new palette. A color copied into a variable keeps whatever palette was
 * active when it was read. Until installTheme is called with true, every getter gives the Light
 * value.
 */
package com.renrira.grass.core.design

import androidx.compose.ui.graphics.Color

object GrassColors {
    // Null until a theme is installed; anything but an explicit dark theme resolves to the light palette.
    @Volatile
    private var darkTheme: Boolean? = null

    /**
     * Only code in the same module can call this. It simply overwrites the flag, so the last call
     * wins, and passing null puts the object back on the light palette.
     */
    internal fun installTheme(isDarkTheme: Boolean?) {
        darkTheme = isDarkTheme
    }

    /**
     * The comparison with true maps both null and false to false, so callers never see a nullable
     * value.
     */
    fun isDarkTheme(): Boolean = darkTheme == true

    /**
     * Both arguments are evaluated before the choice is made; they are ready-made constants, so
     * this costs only a flag read.
     */
    private fun themed(light: Color, dark: Color): Color = if (isDarkTheme()) dark else light

    /**
     * The getter runs on every read rather than storing a value, which is what lets a later
     * installTheme take effect for later reads.
     */
    val themeColor: Color get() = themed(Light.primary, Dark.primary)
    val themeDarkColor: Color get() = themed(Light.primaryPressed, Dark.primaryPressed)
    val themeLightColor: Color get() = themed(Light.primarySoft, Dark.primarySoft)
    /**
     * Resolves to exactly the same pair as themeColor, so success and the theme accent cannot
     * drift apart.
     */
    val successColor: Color get() = themed(Light.primary, Dark.primary)
    // Another name for themeColor.
    val primaryColor: Color get() = themed(Light.primary, Dark.primary)
    val priceColor: Color get() = themed(Light.price, Dark.price)
    val warningColor: Color get() = themed(Light.warning, Dark.warning)
    val warningBackgroundColor: Color get() = themed(Light.warningBackground, Dark.warningBackground)
    val errorColor: Color get() = themed(Light.error, Dark.error)
    val infoColor: Color get() = themed(Light.info, Dark.info)
    // The info blue, as used by the customer-service "召唤人工" button.
    val renewBlue: Color get() = themed(Light.info, Dark.info)
    val linkColor: Color get() = themed(Light.link, Dark.link)

    val backgroundColor: Color get() = themed(Light.background, Dark.background)
    val backgroundSoftColor: Color get() = themed(Light.backgroundSoft, Dark.backgroundSoft)
    /**
     * In the light theme this matches backgroundColor; in the dark theme it is lifted to the
     * elevated surface (0xFF2C2C2E) instead of the black background. The same holds for
     * popupSurfaceColor below.
     */
    val bottomSheetColor: Color get() = themed(Light.background, Dark.surfaceElevated)
    val popupSurfaceColor: Color get() = themed(Light.background, Dark.surfaceElevated)
    val surfaceColor: Color get() = themed(Light.surface, Dark.surface)
    val surfaceElevatedColor: Color get() = themed(Light.surfaceElevated, Dark.surfaceElevated)
    val inputSurfaceColor: Color get() = themed(Light.inputSurface, Dark.inputSurface)
    val selectionBackgroundColor: Color get() = themed(Light.selectionBackground, Dark.selectionBackground)
    val selectionBaseColor: Color get() = themed(Light.selectionBase, Dark.selectionBase)
    val successBackgroundColor: Color get() = themed(Light.successBackground, Dark.successBackground)
    val priceBackgroundColor: Color get() = themed(Light.priceBackground, Dark.priceBackground)
    val invoiceSectionBackgroundColor: Color get() = themed(Light.invoiceSectionBackground, Dark.invoiceSectionBackground)
    val neutralHighlightColor: Color get() = themed(Light.neutralHighlight, Dark.neutralHighlight)
    val softNeutralColor: Color get() = themed(Light.softNeutral, Dark.softNeutral)

    val primaryTextColor: Color get() = themed(Light.textPrimary, Dark.textPrimary)
    /**
     * Same pair as primaryTextColor.
     */
    val titleBarFontColor: Color get() = themed(Light.textPrimary, Dark.textPrimary)
    val secondaryTextColor: Color get() = themed(Light.textSecondary, Dark.textSecondary)
    val tertiaryTextColor: Color get() = themed(Light.textTertiary, Dark.textTertiary)
    val mutedTextColor: Color get() = themed(Light.textMuted, Dark.textMuted)
    val formLabelColor: Color get() = themed(Light.formLabel, Dark.formLabel)
    val placeholderTextColor: Color get() = themed(Light.textPlaceholder, Dark.textPlaceholder)
    val disabledTextColor: Color get() = themed(Light.textDisabled, Dark.textDisabled)
    /**
     * Both palettes define this as opaque white, so it does not change with the theme.
     */
    val inverseTextColor: Color get() = themed(Light.inverseText, Dark.inverseText)
    val lineColor: Color get() = themed(Light.line, Dark.line)
    val subtleBorderColor: Color get() = themed(Light.border, Dark.border)
    val mutedBorderColor: Color get() = themed(Light.mutedBorder, Dark.mutedBorder)
    val timelineColor: Color get() = themed(Light.timeline, Dark.timeline)
    val disabledControlColor: Color get() = themed(Light.disabledControl, Dark.disabledControl)
    val switchThumbColor: Color get() = themed(Light.switchThumb, Dark.switchThumb)
    val shadowColor: Color get() = themed(Light.shadow, Dark.shadow)
    val subtleShadowColor: Color get() = themed(Light.subtleShadow, Dark.subtleShadow)
    val controlOverlayColor: Color get() = themed(Light.controlOverlay, Dark.controlOverlay)
    val scrimColor: Color get() = themed(Light.scrim, Dark.scrim)
    val popupScrimColor: Color get() = themed(Light.popupScrim, Dark.popupScrim)
    val strongScrimColor: Color get() = themed(Light.strongScrim, Dark.strongScrim)
    /**
     * Gives Color.Transparent whichever palette is active.
     */
    val transparentColor: Color get() = themed(Color.Transparent, Color.Transparent)

    /**
     * onThemeColor and onErrorColor both resolve to onAccent, which is opaque white in both
     * palettes.
     */
    val onThemeColor: Color get() = themed(Light.onAccent, Dark.onAccent)
    val onErrorColor: Color get() = themed(Light.onAccent, Dark.onAccent)
    val toastBackgroundColor: Color get() = themed(Light.toastBackground, Dark.toastBackground)
    val toastContentColor: Color get() = themed(Light.toastContent, Dark.toastContent)
    val iconColor: Color get() = themed(Light.icon, Dark.icon)
    val mutedIconColor: Color get() = themed(Light.iconMuted, Dark.iconMuted)
    val keyboardBackgroundColor: Color get() = themed(Light.keyboardBackground, Dark.keyboardBackground)
    val keyboardKeyColor: Color get() = themed(Light.keyboardKey, Dark.keyboardKey)
    val keyboardActionColor: Color get() = themed(Light.keyboardAction, Dark.keyboardAction)
    val keyboardBorderColor: Color get() = themed(Light.keyboardBorder, Dark.keyboardBorder)
    val invoiceGreenColor: Color get() = themed(Light.invoiceGreen, Dark.invoiceGreen)
    val invoiceGreenBorderColor: Color get() = themed(Light.invoiceGreenBorder, Dark.invoiceGreenBorder)
    val receiptBorderColor: Color get() = themed(Light.receiptBorder, Dark.receiptBorder)
    val commonInfoAccentColor: Color get() = themed(Light.commonInfoAccent, Dark.commonInfoAccent)
    val invoiceAccentColor: Color get() = themed(Light.invoiceAccent, Dark.invoiceAccent)
    val feedbackAccentColor: Color get() = themed(Light.feedbackAccent, Dark.feedbackAccent)
    val settingsAccentColor: Color get() = themed(Light.settingsAccent, Dark.settingsAccent)
    val offlineIllustrationColor: Color get() = themed(Light.offlineIllustration, Dark.offlineIllustration)
    val offlineDescriptionColor: Color get() = themed(Light.offlineDescription, Dark.offlineDescription)

    /**
     * Each value is a Compose Color built from a 0xAARRGGBB long. The first two hex digits are
     * alpha, so 0xFF is opaque and smaller values are translucent. Being private, these objects
     * can be reached only through the getters above.
     */
    private object Light {
        val primary = Color(0xFF23C891)
        val primaryPressed = Color(0xFF18A978)
        // Uses the same RGB as primary (23C891) with alpha 0x1A, which is 26 of 255 or about 10%,
        // giving a faint tint of the accent.
        val primarySoft = Color(0x1A23C891)
        val price = Color(0xFFF73D40)
        val warning = Color(0xFFFFB020)
        val warningBackground = Color(0xFFFFE8CC)
        val error = Color(0xFFE5484D)
        val info = Color(0xFF008BFE)
        val link = Color(0xFF007AB8)
        val background = Color(0xFFF2F2F6)
        val backgroundSoft = Color(0xFFF6F7F9)
        val surface = Color(0xFFFFFFFF)
        val surfaceElevated = Color(0xFFFFFFFF)
        val inputSurface = Color(0xFFFFFFFF)
        // This is selectionBase's RGB at alpha 0x80 (128 of 255, about half). In the dark palette
        // both values are the same opaque color.
        val selectionBackground = Color(0x80E5E7E9)
        val selectionBase = Color(0xFFE5E7E9)
        val successBackground = Color(0xFFF2FBF7)
        // Uses price's RGB (F73D40) at alpha 0x17, which is 23 of 255 or about 9%.
        val priceBackground = Color(0x17F73D40)
        val invoiceSectionBackground = Color(0xFFF6FAF8)
        val neutralHighlight = Color(0xFFF4F6F6)
        val softNeutral = Color(0xFFEDEDED)
        val textPrimary = Color(0xFF1A1A1A)
        val textSecondary = Color(0xFF333333)
        val textTertiary = Color(0xFF555555)
        val textMuted = Color(0xFF808080)
        val formLabel = Color(0xFF666666)
        val textPlaceholder = Color(0xFF999999)
        val textDisabled = Color(0xFFCCCCCC)
        val inverseText = Color(0xFFFFFFFF)
        val line = Color(0xFFDADFE6)
        val border = Color(0xFFE5E5E5)
        val mutedBorder = Color(0xFF8F8F8F)
        val timeline = Color(0xFFD1DBE0)
        val disabledControl = Color(0xFFE4E4E4)
        val switchThumb = Color(0xFFFFFFFF)
        val shadow = Color(0x1A000000)
        val subtleShadow = Color(0x0A000000)
        val controlOverlay = Color(0x1F000000)
        val scrim = Color(0x40000000)
        val popupScrim = Color(0x4D000000)
        val strongScrim = Color(0x73000000)
        val onAccent = Color(0xFFFFFFFF)
        // Built with copy on black rather than a hex literal; alpha 0.80f corresponds to about 204
        // of 255.
        val toastBackground = Color.Black.copy(alpha = 0.80f)
        val toastContent = Color.White
        // Reuses textPrimary, so it depends on textPrimary being declared above it and therefore
        // initialized first.
        val icon = textPrimary
        val iconMuted = Color(0xFF8E8E93)
        val keyboardBackground = Color(0xF4E3E4E7)
        val keyboardKey = Color(0xFFFFFFFF)
        val keyboardAction = Color(0xFF3478F6)
        val keyboardBorder = Color(0xB8FFFFFF)
        val invoiceGreen = Color(0xFF56A878)
        val invoiceGreenBorder = Color(0xFFBBDCC9)
        val receiptBorder = Color(0xFF73B5D8)
        val commonInfoAccent = Color(0xFF0066FF)
        val invoiceAccent = Color(0xFFFF8D00)
        val feedbackAccent = Color(0xFFC20001)
        val settingsAccent = Color(0xFF999999)
        val offlineIllustration = Color(0xFF0D0D12)
        val offlineDescription = Color(0xFF73737A)
    }

    /**
     * Has the same property names as Light, so each getter can pair Light.x with Dark.x. Several
     * dark text colors share the RGB EBEBF5 and differ only in alpha: 0x99 (153) for secondary and
     * form labels, 0x4D (77) for tertiary and placeholder, and 0x2E (46) for disabled.
     */
    private object Dark {
        val primary = Color(0xFF52D6A4)
        val primaryPressed = Color(0xFF35BB8B)
        /**
         * Uses a stronger tint than the light palette: alpha 0x33 (51) against 0x1A (26), on the
         * lighter dark-theme primary.
         */
        val primarySoft = Color(0x3352D6A4)
        val price = Color(0xFFFF6B6E)
        val warning = Color(0xFFFFC65A)
        val warningBackground = Color(0xFF49371D)
        val error = Color(0xFFFF7478)
        val info = Color(0xFF63ADFF)
        val link = Color(0xFF69BCE9)
        /**
         * Layers go from black background to surface 1C1C1E to surfaceElevated 2C2C2E. Raised
         * containers are therefore lighter than what lies under them.
         */
        val background = Color(0xFF000000)
        val backgroundSoft = Color(0xFF1C1C1E)
        val surface = Color(0xFF1C1C1E)
        val surfaceElevated = Color(0xFF2C2C2E)
        val inputSurface = Color(0xFF2C2C2E)
        val selectionBackground = Color(0xFF3A3A3C)
        val selectionBase = Color(0xFF3A3A3C)
        val successBackground = Color(0xFF17352D)
        val priceBackground = Color(0x33FF6B6E)
        val invoiceSectionBackground = Color(0xFF182D26)
        val neutralHighlight = Color(0xFF2C2C2E)
        val softNeutral = Color(0xFF3A3A3C)
        val textPrimary = Color(0xFFFFFFFF)
        val textSecondary = Color(0x99EBEBF5)
        val textTertiary = Color(0x4DEBEBF5)
        val textMuted = Color(0xFF8E8E93)
        val formLabel = Color(0x99EBEBF5)
        val textPlaceholder = Color(0x4DEBEBF5)
        val textDisabled = Color(0x2EEBEBF5)
        val inverseText = Color(0xFFFFFFFF)
        /**
         * A translucent gray, alpha 0xA6 (166 of 255), so the line color picks up some of whatever
         * surface it is drawn on.
         */
        val line = Color(0xA6545458)
        val border = Color(0xFF38383A)
        val mutedBorder = Color(0xFF636366)
        val timeline = Color(0xFF48484A)
        val disabledControl = Color(0xFF2C2C2E)
        val switchThumb = Color(0xFFFFFFFF)
        val shadow = Color(0x66000000)
        val subtleShadow = Color(0x33000000)
        /**
         * Overlays with white at alpha 0x1F, while the light palette uses black at the same alpha,
         * so the overlay lightens controls instead of darkening them.
         */
        val controlOverlay = Color(0x1FFFFFFF)
        val scrim = Color(0x61000000)
        val popupScrim = Color(0x66000000)
        val strongScrim = Color(0x80000000)
        val onAccent = Color(0xFFFFFFFF)
        val toastBackground = Color(0xF22C2C2E)
        val toastContent = Color(0xFFFFFFFF)
        val icon = Color(0xFFFFFFFF)
        val iconMuted = Color(0xFF8E8E93)
        val keyboardBackground = Color(0xF21C1C1E)
        val keyboardKey = Color(0xFF3A3A3C)
        val keyboardAction = Color(0xFF6699FF)
        val keyboardBorder = Color(0x6638383A)
        val invoiceGreen = Color(0xFF78C89A)
        val invoiceGreenBorder = Color(0xFF3C7554)
        val receiptBorder = Color(0xFF4D819C)
        val commonInfoAccent = Color(0xFF5B8FFF)
        val invoiceAccent = Color(0xFFFFB15A)
        val feedbackAccent = Color(0xFFFF6B6E)
        val settingsAccent = Color(0xFF8E8E93)
        /**
         * Switches from near-black in the light palette to opaque white, so the illustration
         * contrasts with the black dark background.
         */
        val offlineIllustration = Color(0xFFFFFFFF)
        val offlineDescription = Color(0x99EBEBF5)
    }
}
