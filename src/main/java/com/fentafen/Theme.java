/*
 * Derives a full set of Material 3 style color roles from one seed color and keeps them in public
 * static fields that the rest of the app reads directly. applyTheme settles light or dark from the
 * mode and may swap the seed for the system wallpaper's primary color. It then fills the palette,
 * the blended surface levels, the legacy aliases and the bar colors in that order, tints the
 * Activity window and saves the settings. init restores saved settings before the first apply, and
 * any exception falls back to a fixed light palette. All state is static and shared by every
 * caller.
 */
package com.fentafen;

import android.app.Activity;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class Theme {
    private static final String TAG = "MD3Theme";
    private static final String PREFS_NAME = "md3_theme_prefs";
    
    // 存储键名
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_SEED_COLOR = "seed_color";
    private static final String KEY_USE_DYNAMIC = "use_dynamic_color";
    
    // 基础配置
    public static int currentMode = 0;
    /**
     * Set by applyTheme from the mode or the system night flag, and read by the palette
     * generators, extractMd3Colors and applyToActivity; applyDefaultPalette resets it to false.
     */
    public static boolean isDark = false;
    /**
     * When true on API 31 and later, the wallpaper's primary color replaces seedColor as the
     * palette source; setSeedColor and applyDefaultPalette turn it off.
     */
    public static boolean useDynamicColor = true;
    
    // 主题模式
    public static final int MODE_SYSTEM = 0;
    public static final int MODE_LIGHT = 1;
    public static final int MODE_DARK = 2;
    /**
     * Palette source whenever dynamic color is off or unavailable; it is persisted, and the same
     * value is the default read back when nothing is stored.
     */
    public static int seedColor = 0xFF6750A4;
    
    public static int MD3_THEME;
    
    // 系统栏颜色
    public static int statusBar = Color.TRANSPARENT;
    public static int navBar = Color.TRANSPARENT;
    
    // Material Design 3 完整色板
    public static int primary;
    public static int onPrimary;
    public static int primaryContainer;
    public static int onPrimaryContainer;
    public static int primaryFixed;
    public static int primaryFixedDim;
    public static int onPrimaryFixed;
    public static int onPrimaryFixedVariant;
    
    public static int secondary;
    public static int onSecondary;
    public static int secondaryContainer;
    public static int onSecondaryContainer;
    public static int secondaryFixed;
    public static int secondaryFixedDim;
    public static int onSecondaryFixed;
    public static int onSecondaryFixedVariant;
    
    public static int tertiary;
    public static int onTertiary;
    public static int tertiaryContainer;
    public static int onTertiaryContainer;
    public static int tertiaryFixed;
    public static int tertiaryFixedDim;
    public static int onTertiaryFixed;
    public static int onTertiaryFixedVariant;
    
    public static int error;
    public static int onError;
    public static int errorContainer;
    public static int onErrorContainer;
    
    public static int background;
    public static int onBackground;
    
    public static int surface;
    public static int surfaceDim;
    public static int surfaceBright;
    public static int surfaceContainerLowest;
    public static int surfaceContainerLow;
    public static int surfaceContainer;
    public static int surfaceContainerHigh;
    public static int surfaceContainerHighest;
    public static int onSurface;
    public static int surfaceVariant;
    public static int onSurfaceVariant;
    
    public static int outline;
    public static int outlineVariant;
    
    public static int inverseSurface;
    public static int inverseOnSurface;
    public static int inversePrimary;
    
    public static int shadow;
    public static int scrim;
    
    /**
     * Primary tinted over surface at 5, 8, 11, 12 and 14 percent, filled by generateSurfaceLevels.
     */
    public static int surface1, surface2, surface3, surface4, surface5;
    
    // 兼容旧变量名
    public static int bg;
    /**
     * Together with bg these mirror background, onSurface and onSurfaceVariant and change only
     * when syncCompatibleVariables runs, so code that reads them before any theme is applied sees
     * 0.
     */
    public static int textMain;
    public static int textSub;

    // ========== 初始化 ==========
    public static void init(Context context) {
        // With a null context nothing is loaded or built and every role keeps its field default.
        if (context == null) return;
        try {
            // Loading must come first because applyTheme reads seedColor and useDynamicColor and
            // is handed the restored currentMode.
            loadSavedTheme(context);
            applyTheme(context, currentMode);
        } catch (Exception e) {
            Log.e(TAG, "Init error", e);
            applyDefaultPalette();
        }
    }
    
    /**
     * On first run the dynamic-color default follows device support, so API 31 and later start
     * with wallpaper colors on.
     */
    private static void loadSavedTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        seedColor = prefs.getInt(KEY_SEED_COLOR, 0xFF6750A4);
        currentMode = prefs.getInt(KEY_THEME_MODE, MODE_SYSTEM);
        useDynamicColor = prefs.getBoolean(KEY_USE_DYNAMIC, isDynamicColorSupported());
    }
    
    /**
     * Written with apply(), which commits asynchronously; applyTheme and setSeedColor both end by
     * calling this.
     */
    public static void saveTheme(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .putInt(KEY_SEED_COLOR, seedColor)
            .putInt(KEY_THEME_MODE, currentMode)
            .putBoolean(KEY_USE_DYNAMIC, useDynamicColor)
            .apply();
    }

    // ========== 核心应用 ==========
    public static void applyTheme(Context context, int mode) {
        // The mode is stored before the night check. With MODE_SYSTEM and a null context the else
        // branch runs, so the theme comes out light.
        try {
            currentMode = mode;
            // 确定暗色模式
            if (mode == MODE_SYSTEM && context != null) {
                int uiMode = context.getResources().getConfiguration().uiMode;
                isDark = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            } else {
                isDark = (mode == MODE_DARK);
            }
            
            // The wallpaper color replaces the source only when the lookup returns something other
            // than TRANSPARENT, so a failed lookup keeps seedColor. seedColor itself is never
            // overwritten here, so turning dynamic color off brings the chosen seed back.
            int sourceColor = seedColor;
            
            // Android 12+ 动态取色
            if (useDynamicColor && isDynamicColorSupported() && context != null) {
                int dynamicColor = getDynamicColorFromSystem(context);
                if (dynamicColor != Color.TRANSPARENT) {
                    sourceColor = dynamicColor;
                    Log.d(TAG, "Using dynamic color from wallpaper: " + Integer.toHexString(dynamicColor));
                }
            }
            
            // 生成 MD3 色板
            generateFullMd3Palette(sourceColor, isDark);
            // Order matters: surface levels blend primary with surface, both set by the palette
            // step, and the bar colors below read surfaceContainerLow from that blend.
            generateSurfaceLevels();
            syncCompatibleVariables();
            
            // 系统栏颜色
            if (isDark) {
                statusBar = background;
                navBar = background;
            } else {
                statusBar = surfaceContainerLow;
                navBar = surfaceContainerLow;
            }
            
            // 应用到 Activity
            if (context instanceof Activity) {
                // Only an Activity context gets its window tinted; any other context just updates
                // the static fields.
                applyToActivity((Activity) context);
            }
            
            // Saving also runs when called from init, rewriting the values just loaded.
            saveTheme(context);
            
        } catch (Exception e) {
            // On failure the partial palette is replaced by the fixed light defaults, which also
            // turns dynamic color off in memory; that path saves nothing.
            Log.e(TAG, "Apply theme error", e);
            applyDefaultPalette();
        }
    }

    // ========== 生成 MD3 完整色板 ==========
    private static void generateFullMd3Palette(int seed, boolean dark) {
        // Only the hue (0 to 360) is taken from the HSV conversion; chroma comes from
        // calculateChroma and each role's lightness is a fixed tone.
        float[] hsl = new float[3];
        Color.colorToHSV(seed, hsl);

        float h = hsl[0];
        float baseC = calculateChroma(seed);
        // Chroma is clamped again to 48..72. For the default seed 0xFF6750A4, RGB 103, 80, 164
        // gives (164 - 80) / 2.55 = 32.9, which is raised here to 48; secondary then uses 40.8 and
        // tertiary 36.
        baseC = Math.max(48f, Math.min(72f, baseC));

        final float secC = baseC * 0.85f;
        final float tertC = baseC * 0.75f;

        // Tones are HSL lightness percentages. Dark mode puts accents high (primary 80) and their
        // on-colors low (onPrimary 20); the light branch flips this (primary 40, onPrimary 100).
        if (dark) {
            primary = generateColor(h, baseC, 80f);
            onPrimary = generateColor(h, baseC, 20f);
            primaryContainer = generateColor(h, baseC, 30f);
            onPrimaryContainer = generateColor(h, baseC, 90f);
            primaryFixed = generateColor(h, baseC, 90f);
            primaryFixedDim = generateColor(h, baseC, 80f);
            onPrimaryFixed = generateColor(h, baseC, 10f);
            onPrimaryFixedVariant = generateColor(h, baseC, 30f);

            // Secondary and tertiary hues are rotated 15 and 45 degrees from the seed hue and wrap
            // past 360, so hue 350 gives 5 and 35.
            float hSec = (h + 15f) % 360f;
            secondary = generateColor(hSec, secC, 75f);
            onSecondary = generateColor(hSec, secC, 20f);
            secondaryContainer = generateColor(hSec, secC, 28f);
            onSecondaryContainer = generateColor(hSec, secC, 88f);
            secondaryFixed = generateColor(hSec, secC, 88f);
            secondaryFixedDim = generateColor(hSec, secC, 78f);
            onSecondaryFixed = generateColor(hSec, secC, 12f);
            onSecondaryFixedVariant = generateColor(hSec, secC, 32f);

            float hTert = (h + 45f) % 360f;
            tertiary = generateColor(hTert, tertC, 75f);
            onTertiary = generateColor(hTert, tertC, 20f);
            tertiaryContainer = generateColor(hTert, tertC, 28f);
            onTertiaryContainer = generateColor(hTert, tertC, 88f);
            tertiaryFixed = generateColor(hTert, tertC, 88f);
            tertiaryFixedDim = generateColor(hTert, tertC, 78f);
            onTertiaryFixed = generateColor(hTert, tertC, 12f);
            onTertiaryFixedVariant = generateColor(hTert, tertC, 32f);

            // Error, neutral, surface and outline roles are fixed constants for each mode and
            // ignore the seed.
            error = 0xFFF2B8B5;
            onError = 0xFF601410;
            errorContainer = 0xFF8C1D18;
            onErrorContainer = 0xFFFFDAD6;

            // 暗色背景固定为 #141213
            background = 0xFF141213;
            onBackground = 0xFFE6E1E5;

            // 表面与背景同色
            surface = 0xFF141213;
            surfaceDim = 0xFF0F0D0E;
            surfaceBright = 0xFF3B383E;
            onSurface = 0xFFE6E1E5;
            surfaceVariant = 0xFF49454F;
            onSurfaceVariant = 0xFFCAC4D0;

            outline = 0xFF938F99;
            outlineVariant = 0xFF49454F;

            inverseSurface = 0xFFE6E1E5;
            inverseOnSurface = 0xFF322F35;
            // Inverse primary uses the other mode's primary tone, 40 here and 80 in the light
            // branch.
            inversePrimary = generateColor(h, baseC, 40f);

        } else {
            primary = generateColor(h, baseC, 40f);
            onPrimary = generateColor(h, baseC, 100f);
            primaryContainer = generateColor(h, baseC, 90f);
            onPrimaryContainer = generateColor(h, baseC, 10f);
            primaryFixed = generateColor(h, baseC, 90f);
            primaryFixedDim = generateColor(h, baseC, 80f);
            onPrimaryFixed = generateColor(h, baseC, 10f);
            onPrimaryFixedVariant = generateColor(h, baseC, 30f);

            float hSec = (h + 15f) % 360f;
            secondary = generateColor(hSec, secC, 40f);
            onSecondary = generateColor(hSec, secC, 100f);
            secondaryContainer = generateColor(hSec, secC, 88f);
            onSecondaryContainer = generateColor(hSec, secC, 12f);
            secondaryFixed = generateColor(hSec, secC, 88f);
            secondaryFixedDim = generateColor(hSec, secC, 78f);
            onSecondaryFixed = generateColor(hSec, secC, 12f);
            onSecondaryFixedVariant = generateColor(hSec, secC, 32f);

            float hTert = (h + 45f) % 360f;
            tertiary = generateColor(hTert, tertC, 40f);
            onTertiary = generateColor(hTert, tertC, 100f);
            tertiaryContainer = generateColor(hTert, tertC, 88f);
            onTertiaryContainer = generateColor(hTert, tertC, 12f);
            tertiaryFixed = generateColor(hTert, tertC, 88f);
            tertiaryFixedDim = generateColor(hTert, tertC, 78f);
            onTertiaryFixed = generateColor(hTert, tertC, 12f);
            onTertiaryFixedVariant = generateColor(hTert, tertC, 32f);

            error = 0xFFB3261E;
            onError = 0xFFFFFFFF;
            errorContainer = 0xFFFFDAD6;
            onErrorContainer = 0xFF410E0B;

            // 亮色背景固定为 #FFFBFE
            background = 0xFFFFFBFE;
            onBackground = 0xFF1C1B1F;

            surface = 0xFFFFFBFE;
            surfaceDim = 0xFFDED8E3;
            surfaceBright = 0xFFFFFBFE;
            onSurface = 0xFF1C1B1F;
            surfaceVariant = 0xFFE7E0EC;
            onSurfaceVariant = 0xFF49454F;

            outline = 0xFF79747E;
            outlineVariant = 0xFFCBC4CF;

            inverseSurface = 0xFF313033;
            inverseOnSurface = 0xFFF4EFF4;
            inversePrimary = generateColor(h, baseC, 80f);
        }

        shadow = 0xFF000000;
        scrim = 0xFF000000;

        // 系统栏颜色
        statusBar = isDark ? background : surfaceContainerLow;
        navBar = isDark ? background : surfaceContainerLow;
    }

    /**
     * Approximates chroma as the RGB channel spread scaled from 0..255 to 0..100 and clamped to
     * 30..72; a gray seed with spread 0 yields 30.
     */
    private static float calculateChroma(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return Math.max(30f, Math.min(72f, (max - min) / 2.55f));
    }

    /**
     * Turns chroma into HSL saturation by dividing by 1.2, so 48 becomes 40. Hues strictly between
     * 30 and 210 lose another tenth, so 48 at hue 120 gives 36 while hue 256 keeps 40.
     */
    private static int generateColor(float hue, float chroma, float tone) {
        float c = Math.min(100f, chroma / 1.2f);
        if (hue > 30f && hue < 210f) c *= 0.9f;
        return hslToColor(hue, c, tone);
    }

    // ========== 颜色提取 ==========
    public static int[] extractMd3Colors(Bitmap bitmap) {
        // Slots default to the current palette's onSurface, onSurfaceVariant, primaryContainer,
        // onPrimaryContainer and surfaceContainerHighest. These come back unchanged for a null or
        // empty bitmap or on an error.
        int[] colors = new int[5];
        colors[0] = onSurface;
        colors[1] = onSurfaceVariant;
        colors[2] = primaryContainer;
        colors[3] = onPrimaryContainer;
        colors[4] = surfaceContainerHighest;
        
        try {
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                
                // A stride of one twentieth of each side keeps sampling near a 20 by 20 grid. A
                // width of 105 gives stride 5 and 21 columns; sides under 20 pixels are sampled at
                // every pixel.
                int stepX = Math.max(1, width / 20);
                int stepY = Math.max(1, height / 20);
                
                long rSum = 0, gSum = 0, bSum = 0;
                long count = 0;
                
                for (int y = 0; y < height; y += stepY) {
                    for (int x = 0; x < width; x += stepX) {
                        int pixel = bitmap.getPixel(x, y);
                        rSum += Color.red(pixel);
                        gSum += Color.green(pixel);
                        bSum += Color.blue(pixel);
                        count++;
                    }
                }
                
                if (count > 0) {
                    // Alpha is ignored, so transparent pixels count by their RGB channels.
                    int avgColor = Color.rgb((int) (rSum / count), (int) (gSum / count), (int) (bSum / count));
                    float[] hsl = new float[3];
                    Color.colorToHSV(avgColor, hsl);
                    float h = hsl[0];
                    
                    // Only the average hue carries over: chroma 4 or 8 makes near-gray tints at
                    // the fixed tones below, which differ between dark and light.
                    if (isDark) {
                        colors[0] = generateColor(h, 4, 92);
                        colors[1] = generateColor(h, 8, 75);
                        colors[2] = generateColor(h, 4, 35);
                        colors[3] = generateColor(h, 4, 92);
                        colors[4] = generateColor(h, 4, 30);
                    } else {
                        colors[0] = generateColor(h, 4, 15);
                        colors[1] = generateColor(h, 8, 35);
                        colors[2] = generateColor(h, 4, 25);
                        colors[3] = generateColor(h, 4, 95);
                        colors[4] = generateColor(h, 4, 88);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Extract colors error", e);
        }
        
        return colors;
    }

    /**
     * Needs primary and surface set first. Each level mixes primary into surface at the given
     * fraction through blendColors; surfaceContainerLow at 0.04 gives weights 10 and 245 out of
     * 255.
     */
    private static void generateSurfaceLevels() {
        float[] elevations = {0.05f, 0.08f, 0.11f, 0.12f, 0.14f};
        surface1 = blendColors(primary, surface, elevations[0]);
        surface2 = blendColors(primary, surface, elevations[1]);
        surface3 = blendColors(primary, surface, elevations[2]);
        surface4 = blendColors(primary, surface, elevations[3]);
        surface5 = blendColors(primary, surface, elevations[4]);
        
        // In dark mode the lowest container is plain surface with no tint.
        surfaceContainerLowest = isDark ? Theme.surface : blendColors(primary, surface, 0.02f);
        surfaceContainerLow = blendColors(primary, surface, 0.04f);
        surfaceContainer = blendColors(primary, surface, 0.06f);
        surfaceContainerHigh = blendColors(primary, surface, 0.09f);
        surfaceContainerHighest = blendColors(primary, surface, 0.14f);
    }

    // ========== 动态取色方法 ==========
    private static int getDynamicColorFromSystem(Context ctx) {
        // TRANSPARENT stands for no color and is returned below API 31, without a context, when
        // the system reports no wallpaper colors, or on any exception; applyTheme compares against
        // it. Only the system wallpaper's primary color is used.
        if (!isDynamicColorSupported() || ctx == null) return Color.TRANSPARENT;
        try {
            WallpaperColors wc = WallpaperManager.getInstance(ctx).getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
            if (wc != null) {
                return wc.getPrimaryColor().toArgb();
            }
        } catch (Exception e) {
            Log.e(TAG, "Get dynamic color failed", e);
        }
        return Color.TRANSPARENT;
    }

    public static boolean isDynamicColorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static void setDynamicColorEnabled(Context ctx, boolean enabled) {
        // Rebuilds the whole theme in the current mode, which also saves the new flag.
        useDynamicColor = enabled;
        applyTheme(ctx, currentMode);
    }

    private static void syncCompatibleVariables() {
        bg = background;
        textMain = onSurface;
        textSub = onSurfaceVariant;
    }

    public static void applyToActivity(Activity activity) {
        // Pushes the already computed statusBar and navBar colors and icon contrast to the window.
        // It derives no colors, so it shows current colors only after a palette build.
        if (activity == null) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;

            // 系统栏颜色
            window.setStatusBarColor(statusBar);
            window.setNavigationBarColor(navBar);

            // 系统栏图标
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                // The flags are read and modified, not replaced, so other system UI flags on the
                // decor view are kept. The light-bar flags ask for dark icons, so they are set in
                // the light theme and cleared in dark; the navigation-bar flag is only touched
                // from API 26.
                int flags = decor.getSystemUiVisibility();
                if (isDark) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                } else {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                }
                decor.setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            Log.e(TAG, "Apply to activity error", e);
        }
    }

    public static void setSeedColor(Context ctx, int color) {
        // A chosen seed turns dynamic color off so the wallpaper cannot override it. Unlike
        // applyTheme this keeps the current isDark without checking the mode or the system night
        // setting again, and repeats the palette steps itself before saving and tinting.
        seedColor = color;
        useDynamicColor = false;
        generateFullMd3Palette(color, isDark);
        generateSurfaceLevels();
        statusBar = isDark ? background : surfaceContainerLow;
        navBar = isDark ? background : surfaceContainerLow;
        syncCompatibleVariables();
        saveTheme(ctx);
        if (ctx instanceof Activity) {
            applyToActivity((Activity) ctx);
        }
    }

    public static void setThemeMode(Context ctx, int mode) {
        applyTheme(ctx, mode);
    }

    public static void toggleDarkMode(Context ctx) {
        // Always leaves MODE_SYSTEM: the result is an explicit mode opposite to what is shown now.
        applyTheme(ctx, isDark ? MODE_LIGHT : MODE_DARK);
    }

    public static void randomizeSeedColor(Context ctx) {
        float h = (float) (Math.random() * 360);
        // Saturation 0.45..0.8 and value 0.55..0.9 bound the seed. At the low corner the channel
        // spread is about 63, which calculateChroma scales to about 25 and then raises to 30.
        float s = 0.45f + (float) Math.random() * 0.35f;
        float v = 0.55f + (float) Math.random() * 0.35f;
        int c = Color.HSVToColor(new float[]{h, s, v});
        setSeedColor(ctx, c);
    }

    public static String getModeDescription() {
        String desc;
        // Unknown mode values fall to the default label. The dynamic suffix appears only when the
        // flag is on and the device supports it, which is when applyTheme tries the wallpaper.
        switch (currentMode) {
            case MODE_LIGHT: desc = "浅色模式"; break;
            case MODE_DARK: desc = "深色模式"; break;
            case MODE_SYSTEM: desc = "跟随系统"; break;
            default: desc = "未知"; break;
        }
        if (useDynamicColor && isDynamicColorSupported()) desc += " + 动态取色";
        return desc;
    }

    public static void refreshTheme(Activity activity) {
        // Only reapplies the stored bar colors; the palette is not rebuilt.
        if (activity != null) applyToActivity(activity);
    }

    // ========== 工具方法 ==========
    private static int hslToColor(float h, float s, float l) {
        // HSL to RGB with saturation and lightness given as percentages and clamped to 0..100. For
        // h 0, s 40, l 40: c = 0.32, x = 0, m = 0.24, giving RGB 142, 61, 61 after truncation.
        s = Math.min(100f, Math.max(0f, s)) / 100f;
        l = Math.min(100f, Math.max(0f, l)) / 100f;

        float c = (1 - Math.abs(2 * l - 1)) * s;
        float x = c * (1 - Math.abs(((h / 60f) % 2) - 1));
        float m = l - c / 2f;

        float r = 0, g = 0, b = 0;
        // The hue sector decides which channel gets c, x or 0; hues of 300 and above fall to the
        // last branch.
        if (h < 60) {
            r = c; g = x; b = 0;
        } else if (h < 120) {
            r = x; g = c; b = 0;
        } else if (h < 180) {
            r = 0; g = c; b = x;
        } else if (h < 240) {
            r = 0; g = x; b = c;
        } else if (h < 300) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }

        int red = (int) ((r + m) * 255);
        int green = (int) ((g + m) * 255);
        int blue = (int) ((b + m) * 255);
        return Color.rgb(red, green, blue);
    }

    private static int blendColors(int c1, int c2, float r) {
        // r is the weight of c1, truncated to a 0..255 integer, so r 0.14 gives a1 35 and a2 220.
        // The result is always opaque, whatever the inputs' alpha.
        int a1 = (int) (255 * r);
        int a2 = 255 - a1;
        return Color.rgb(
                (Color.red(c1) * a1 + Color.red(c2) * a2) / 255,
                (Color.green(c1) * a1 + Color.green(c2) * a2) / 255,
                (Color.blue(c1) * a1 + Color.blue(c2) * a2) / 255
        );
    }

    // ========== 默认安全色板 ==========
    private static void applyDefaultPalette() {
        // Fixed light palette for failure paths: every role is set from constants, then the
        // aliases are synced and the surface levels are built from this primary and surface.
        // Nothing is saved, so the next init still reads the stored settings.
        isDark = false;
        useDynamicColor = false;
        seedColor = 0xFF6750A4;

        primary = 0xFF6750A4;
        onPrimary = 0xFFFFFFFF;
        primaryContainer = 0xFFEADDFF;
        onPrimaryContainer = 0xFF21005E;
        primaryFixed = 0xFFEADDFF;
        primaryFixedDim = 0xFFD0BCFF;
        onPrimaryFixed = 0xFF21005E;
        onPrimaryFixedVariant = 0xFF4F378B;

        secondary = 0xFF625B70;
        onSecondary = 0xFFFFFFFF;
        secondaryContainer = 0xFFE8DEF8;
        onSecondaryContainer = 0xFF1D192B;
        secondaryFixed = 0xFFE8DEF8;
        secondaryFixedDim = 0xFFCBC2DB;
        onSecondaryFixed = 0xFF1D192B;
        onSecondaryFixedVariant = 0xFF4A4358;

        tertiary = 0xFF7D5260;
        onTertiary = 0xFFFFFFFF;
        tertiaryContainer = 0xFFFFD8E4;
        onTertiaryContainer = 0xFF31111D;
        tertiaryFixed = 0xFFFFD8E4;
        tertiaryFixedDim = 0xFFEFB8C8;
        onTertiaryFixed = 0xFF31111D;
        onTertiaryFixedVariant = 0xFF633B48;

        error = 0xFFB3261E;
        onError = 0xFFFFFFFF;
        errorContainer = 0xFFFFDAD6;
        onErrorContainer = 0xFF410E0B;

        background = 0xFFFFFBFE;
        onBackground = 0xFF1C1B1F;

        surface = 0xFFFFFBFE;
        surfaceDim = 0xFFDED8E3;
        surfaceBright = 0xFFFFFBFE;
        onSurface = 0xFF1C1B1F;
        surfaceVariant = 0xFFE7E0EC;
        onSurfaceVariant = 0xFF49454F;

        outline = 0xFF79747E;
        outlineVariant = 0xFFCBC4CF;

        inverseSurface = 0xFF313033;
        inverseOnSurface = 0xFFF4EFF4;
        inversePrimary = 0xFFD0BCFF;

        shadow = 0xFF000000;
        scrim = 0xFF000000;

        // The bars get a fixed constant here rather than surfaceContainerLow.
        statusBar = 0xFFDED8E3;
        navBar = 0xFFDED8E3;

        syncCompatibleVariables();
        generateSurfaceLevels();
    }
}
