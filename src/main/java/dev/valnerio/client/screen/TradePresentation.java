/*
 * Chooses how large a fixed-size design canvas is drawn and maps coordinates between that canvas
 * and the logical viewport. resolve picks a physical pixel scale from the framebuffer and design
 * sizes, then converts it to per-axis logical scales by multiplying by the viewport-to-framebuffer
 * ratio. The to-design and to-screen methods are inverse pairs that place the design origin point
 * at the viewport centre.
 */
package dev.valnerio.client.screen;

record TradePresentation(
    double contentScaleX,
    double contentScaleY,
    double effectivePixelScale) {
  static final double TARGET_WIDTH_FRACTION = 0.70;
  static final double TARGET_HEIGHT_FRACTION = 0.76;
  static final double MAX_WIDTH_FRACTION = 0.90;
  static final double MAX_HEIGHT_FRACTION = 0.90;
  static final double FULLSCREEN_CONTENT_FRACTION = 0.94;

  /**
   * Rejects NaN, infinite, zero and negative scales, because the to-design methods divide by the
   * content scales.
   */
  TradePresentation {
    if (!Double.isFinite(contentScaleX)
        || contentScaleX <= 0.0
        || !Double.isFinite(contentScaleY)
        || contentScaleY <= 0.0
        || !Double.isFinite(effectivePixelScale)
        || effectivePixelScale <= 0.0) {
      throw new IllegalArgumentException("Presentation scales must be finite and positive");
    }
  }

  static TradePresentation resolve(
      int framebufferWidth,
      int framebufferHeight,
      int logicalViewportWidth,
      int logicalViewportHeight,
      int designWidth,
      int designHeight) {
    return resolve(
        framebufferWidth,
        framebufferHeight,
        logicalViewportWidth,
        logicalViewportHeight,
        designWidth,
        designHeight,
        false);
  }

  static TradePresentation resolve(
      int framebufferWidth,
      int framebufferHeight,
      int logicalViewportWidth,
      int logicalViewportHeight,
      int designWidth,
      int designHeight,
      boolean fullscreen) {
    if (framebufferWidth <= 0
        || framebufferHeight <= 0
        || logicalViewportWidth <= 0
        || logicalViewportHeight <= 0
        || designWidth <= 0
        || designHeight <= 0) {
      throw new IllegalArgumentException("Framebuffer, viewport and design size must be positive");
    }

    // Fullscreen skips integer snapping: it fits the canvas to the framebuffer on the tighter axis
    // and keeps 94% of that, so the scale is usually fractional.
    if (fullscreen) {
      double maxPixelScale =
          Math.min(
              (double) framebufferWidth / designWidth,
              (double) framebufferHeight / designHeight);
      double contentPixelScale = maxPixelScale * FULLSCREEN_CONTENT_FRACTION;
      double logicalScaleX =
          contentPixelScale * logicalViewportWidth / framebufferWidth;
      double logicalScaleY =
          contentPixelScale * logicalViewportHeight / framebufferHeight;
      return new TradePresentation(logicalScaleX, logicalScaleY, contentPixelScale);
    }

    // For a 1920x1080 framebuffer and a 400x240 design the target is min(3.36, 3.42) = 3.36,
    // rounded to 3; 1200 and 720 stay within 90% of the frame, so the loop keeps 3, and a 960x540
    // viewport gives logical scales of 1.5.
    double targetPixelScale =
        Math.min(
            framebufferWidth * TARGET_WIDTH_FRACTION / designWidth,
            framebufferHeight * TARGET_HEIGHT_FRACTION / designHeight);
    long pixelScale = Math.max(1L, Math.round(targetPixelScale));
    while (pixelScale > 1L
        && exceedsSafeFrame(
            pixelScale,
            framebufferWidth,
            framebufferHeight,
            designWidth,
            designHeight)) {
      pixelScale--;
    }

    double effectivePixelScale;
    // When even scale 1 overflows the 90% frame, integer scaling gives way to the largest
    // fractional fit; a 320x200 framebuffer with the same design gives min(0.72, 0.75) = 0.72.
    if (exceedsSafeFrame(1.0, framebufferWidth, framebufferHeight, designWidth, designHeight)) {
      effectivePixelScale =
          Math.min(
              framebufferWidth * MAX_WIDTH_FRACTION / designWidth,
              framebufferHeight * MAX_HEIGHT_FRACTION / designHeight);
    } else {
      effectivePixelScale = pixelScale;
    }

    double logicalScaleX = effectivePixelScale * logicalViewportWidth / framebufferWidth;
    double logicalScaleY = effectivePixelScale * logicalViewportHeight / framebufferHeight;
    return new TradePresentation(logicalScaleX, logicalScaleY, effectivePixelScale);
  }

  double toDesignX(double mouseX, int logicalViewportWidth, double designOriginX) {
    // Inverts toScreenX: subtracting the viewport centre and dividing by the scale recovers the
    // design coordinate.
    return designOriginX + (mouseX - logicalViewportWidth / 2.0) / contentScaleX;
  }

  double toDesignY(double mouseY, int logicalViewportHeight, double designOriginY) {
    return designOriginY + (mouseY - logicalViewportHeight / 2.0) / contentScaleY;
  }

  double toScreenX(double designX, int logicalViewportWidth, double designOriginX) {
    return logicalViewportWidth / 2.0 + (designX - designOriginX) * contentScaleX;
  }

  double toScreenY(double designY, int logicalViewportHeight, double designOriginY) {
    return logicalViewportHeight / 2.0 + (designY - designOriginY) * contentScaleY;
  }

  /**
   * The tolerance absorbs floating-point noise, so a scale from the integer path reads as whole
   * pixels while most fractional fits do not.
   */
  boolean usesWholePhysicalPixels() {
    return Math.abs(effectivePixelScale - Math.rint(effectivePixelScale)) < 1.0e-9;
  }

  private static boolean exceedsSafeFrame(
      double pixelScale,
      int framebufferWidth,
      int framebufferHeight,
      int designWidth,
      int designHeight) {
    return designWidth * pixelScale > framebufferWidth * MAX_WIDTH_FRACTION
        || designHeight * pixelScale > framebufferHeight * MAX_HEIGHT_FRACTION;
  }
}
