/*
 * A horizontal list of filter choices that also builds the GPUImage filter chain shown on the
 * preview. setUp must run first: it creates the layout manager, the FilterAdapterHelper and the
 * select listener. Selecting a filter, the slider setters and setNoFilter all rebuild the chain
 * through applyFilters. It stacks the enabled exposure, saturation, contrast, vignette and beauty
 * filters ahead of the selected one and sets the group on the GPUImage. Once a slider's filter
 * exists, its setter changes that filter object directly. getFilters builds the same kind of chain
 * and returns it instead of applying it.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBeautyFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImagePresetFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageShaderFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import com.zalvilor.android.cameralib.utils.CameraUtils;

public class FilterRecyclerView extends RecyclerView {

    private Context context;

    private FilterAdapterHelper filterAdapter;
    private LinearLayoutManager layoutManager;
    private GPUImage gpuImage;

    /**
     * Pixel offset used by scrollToPosition: half the screen width plus 32.5 dp.
     */
    private int itemOffset;

    /**
     * When false, applyFilters does nothing. setUp reads it once for the adapter, and applyFilters
     * reads it on every call.
     */
    private boolean defaultsEnabled = true;
    private boolean textShow = false;

    /**
     * Each flag becomes true on the first call to its setter; nothing in this class sets it back
     * to false.
     */
    public boolean vignetteEnabled = false;
    public boolean exposureEnabled = false;
    public boolean saturationEnabled = false;
    public boolean contrastEnabled = false;
    private float vignetteValue = 0.3f;
    private float exposureValue = 0.0f;
    private float saturationValue = 1.0f;
    private float contrastValue = 1.0f;
    /**
     * Preset intensity applied to each newly built preset filter; only setIntensity changes it.
     */
    private float intensity = 1.0f;

    /**
     * 0 means no beauty filter; any other value is passed through as the beauty level.
     */
    private int beautyStep = 0;

    private GPUImageVignetteFilter vignetteFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageContrastFilter contrastFilter;
    private GPUImageBeautyFilter beautyFilter;
    private GPUImageFilter currentFilter;


    private List<GPUImageFilter> filterList;
    private GPUImageFilterGroup filterGroup;

    public FilterRecyclerView(Context context) {
        super(context);
    }

    public FilterRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setUp(Context context,
                      GPUImage gpuImage,
                      FilterAdapterHelper.FilterChangeListener filterListener) {
        this.gpuImage = gpuImage;
        this.context = context;
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);

        Point size = CameraUtils.getScreenSize(context);

        // On a 1080-pixel-wide screen this is 540 plus 32.5 dp converted to pixels.
        itemOffset = size.x / 2 + CameraUtils.dpToPx(context, 65f / 2);

        filterAdapter = new FilterAdapterHelper(context, FilterFactory.getFilterList(context),
                FilterFactory.getFilterTypes(), defaultsEnabled);
        setAdapter(filterAdapter);

        filterAdapter.setOnFilterSelectListener(filterSelectListener);
        filterAdapter.setOnFilterChangeListener(filterListener);
    }

    public void reloadFilters(){
        filterAdapter.setFilters(FilterFactory.getFilterList(context));
    }
    public int getFilterPosition(int filter, boolean effect) {
        return this.filterAdapter.getFilterPosition(filter, effect);
    }

    public int selectNeighbourFilter(int offset) {
        return this.filterAdapter.selectNeighbour(offset);
    }

    public int getItemCount() {
        return this.filterAdapter.getItemCount();
    }


    /**
     * Clears the adapter selection and rebuilds with NUM101, which skips the intensity step. The
     * enabled adjustment filters stay in the chain.
     */
    public void setNoFilter(Context context) {
        this.filterAdapter.clearSelection();
        filterType = FilterType.NUM101;
        applyFilters();
    }

    @Override
    public void scrollToPosition(int position) {
        // -1 is ignored. Otherwise it scrolls to position + 1, with itemOffset measured from the
        // start edge.
        if (position != -1) {
            layoutManager.scrollToPositionWithOffset(position + 1, itemOffset);
        }
    }

    private FilterAdapterHelper.FilterSelectListener filterSelectListener = new FilterAdapterHelper.FilterSelectListener() {
        @Override
        public void onFilterSelected(FilterType selected, Context context) {
            // Rebuilds the whole chain so the new filter sits last, after the adjustments.
            filterType = selected;
            applyFilters();
            if (textShow) {
                ToastUtils.show(selected);
            }
        }
    };

    public void setTextShow(boolean show) {
        textShow = show;
    }

    private FilterType filterType = FilterType.NUM101;

    public FilterType getCurrentFilterType(){
        return filterType;
    }

    /**
     * The first call enables the vignette and rebuilds the chain; later calls only change the
     * start value on the existing filter. Progress 50 gives 0.3 + 0.5 × 0.45 = 0.525.
     */
    public void setVignette(int progress) {
        vignetteValue = vignetteFromProgress(progress);
        if (vignetteEnabled) {
            vignetteFilter.setVignetteStart(vignetteValue);
        } else {
            vignetteEnabled = true;
            applyFilters();
        }
    }

    private float vignetteFromProgress(int progress) {
        return mapProgress(progress, 0.3f, 0.75f);
    }

    public void setExposure(int progress) {
        // Progress 50 gives exposure 0; progress 0 and 100 give -0.2 and 0.2. It follows the same
        // enable-then-adjust pattern as setVignette.
        exposureValue = exposureFromProgress(progress);
        if (exposureEnabled) {
            exposureFilter.setExposure(exposureValue);
        } else {
            exposureEnabled = true;
            applyFilters();
        }
    }

    private float exposureFromProgress(int progress) {
        return mapProgress(progress, -0.20f, 0.20f);
    }

    public void setSaturation(int progress) {
        // Progress 0 to 100 maps to 0 to 2, so 50 leaves saturation at 1.
        saturationValue = saturationFromProgress(progress);
        if (saturationEnabled) {
            saturationFilter.setSaturation(saturationValue);
        } else {
            saturationEnabled = true;
            applyFilters();
        }
    }

    private float saturationFromProgress(int progress) {
        return mapProgress(progress, 0.0f, 2.0f);
    }

    public void setContrast(int progress) {
        contrastValue = contrastFromProgress(progress);
        if (contrastEnabled) {
            contrastFilter.setContrast(contrastValue);
        } else {
            contrastEnabled = true;
            applyFilters();
        }
    }

    private float contrastFromProgress(int progress) {
        // Below 50 the range is 0.8 to 1.2, and from 50 up it is 0.6 to 1.4. Both give 1.0 at 50:
        // 0 maps to 0.8, 49 to 0.996 and 100 to 1.4.
        if (progress < 50) {
            return mapProgress(progress, 0.8f, 1.2f);
        } else {
            return mapProgress(progress, 0.6f, 1.4f);
        }
    }

    public void setBeautyFilterStep(int progress) {
        beautyStep = progress;
        // Zero rebuilds the chain to drop the beauty filter. A nonzero step updates the live
        // filter, or rebuilds to add one if none exists yet.
        if (beautyStep == 0) {
            applyFilters();
        } else {
            if (beautyFilter != null) {
                beautyFilter.setBeautyLevel(progress);
            } else {
                applyFilters();
            }

        }
    }

    // 将0~100的进度映射到[min, max]
    private float mapProgress(int progress, float min, float max) {
        // No clamping: a progress outside 0 to 100 extrapolates past min and max.
        return (progress / 100f) * (max - min) + min;
    }

    public void disableDefaults() {
        // After this call, applyFilters does nothing, so later selections and first slider uses no
        // longer change the preview; getFilters still builds chains.
        this.defaultsEnabled = false;
    }

    public void applyFilters() {
        if (defaultsEnabled) {
            // Builds new filter objects every time and points the fields at them, so later setters
            // adjust the filters in the group that was just set.
            filterList = new ArrayList<>();
            if (exposureEnabled) {
                exposureFilter = new GPUImageExposureFilter();
                exposureFilter.setExposure(exposureValue);
                filterList.add(exposureFilter);
            }

            if (saturationEnabled) {
                saturationFilter = new GPUImageSaturationFilter();
                saturationFilter.setSaturation(saturationValue);
                filterList.add(saturationFilter);
            }

            if (contrastEnabled) {
                contrastFilter = new GPUImageContrastFilter();
                contrastFilter.setContrast(contrastValue);
                filterList.add(contrastFilter);
            }

            if (vignetteEnabled) {
                vignetteFilter = new GPUImageVignetteFilter();
                vignetteFilter.setVignetteStart(vignetteValue);
                filterList.add(vignetteFilter);
            }


            if (beautyStep != 0) {
                beautyFilter = new GPUImageBeautyFilter();
                beautyFilter.setBeautyLevel(beautyStep);
                filterList.add(beautyFilter);
            } else {
                beautyFilter = null;
            }

            //NUM102 使用镜像着色器
            if (filterType == FilterType.NUM102) {
                // Output rows in the top half sample y + 0.25, and rows in the bottom half sample
                // 1.25 - y. Both halves therefore draw the middle band 0.25 to 0.75, with the
                // bottom half reflected about the midline.
                String mFragmentShader = "varying highp vec2 textureCoordinate;\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform lowp float mirrorType;\n" +
                        "uniform lowp float mixturePercent;\n" +
                        "void main(){"
                        + "   highp vec2 textureCoordinateM = textureCoordinate;"
                        + "textureCoordinateM.y = 0.25 + textureCoordinate.y;"
                        + "   if(textureCoordinate.y > 0.5){"
                        + "textureCoordinateM.y = 1.25- textureCoordinate.y;}"
                        + "\thighp vec4 textureColor = texture2D(inputImageTexture, textureCoordinateM);" +
                        "   gl_FragColor = textureColor;" +
                        "}";
                currentFilter = new GPUImageShaderFilter(mFragmentShader);
            } else {
                currentFilter = FilterFactory.createFilter(filterType, context);
            }
            // Every type except these two must come back from the factory as a preset filter, or
            // this cast throws ClassCastException.
            if (filterType != FilterType.NUM101 && filterType != FilterType.NUM102) {
                GPUImagePresetFilter filter = (GPUImagePresetFilter) currentFilter;
                filter.setIntensity(intensity);
            }
            // The selected filter always comes last in the group, after the adjustments and
            // beauty.
            filterList.add(currentFilter);

            filterGroup = new GPUImageFilterGroup(filterList);
            gpuImage.setFilter(filterGroup);
        }
    }

    /**
     * The value is stored only while the current filter takes an intensity (not none or the
     * mirror). The stored intensity is then reapplied to every filter built afterwards.
     */
    public void setIntensity(float intensity) {
        if (currentFilter instanceof GPUImagePresetFilter) {
            GPUImagePresetFilter filter = (GPUImagePresetFilter) currentFilter;
            filter.setIntensity(intensity);
            this.intensity = intensity;
        }
    }

    public GPUImageFilter getFilters() {
        // Unlike applyFilters, it ignores defaultsEnabled, leaves beautyFilter as it was when the
        // step is 0, and returns the group instead of setting it. It also points the filter fields
        // at the new objects, so later slider calls adjust this returned group.
        filterList = new ArrayList<>();
        if (exposureEnabled) {
            exposureFilter = new GPUImageExposureFilter();
            exposureFilter.setExposure(exposureValue);
            filterList.add(exposureFilter);
        }

        if (saturationEnabled) {
            saturationFilter = new GPUImageSaturationFilter();
            saturationFilter.setSaturation(saturationValue);
            filterList.add(saturationFilter);
        }

        if (contrastEnabled) {
            contrastFilter = new GPUImageContrastFilter();
            contrastFilter.setContrast(contrastValue);
            filterList.add(contrastFilter);
        }

        if (vignetteEnabled) {
            vignetteFilter = new GPUImageVignetteFilter();
            vignetteFilter.setVignetteStart(vignetteValue);
            filterList.add(vignetteFilter);
        }


        if (beautyStep != 0) {
            beautyFilter = new GPUImageBeautyFilter();
            beautyFilter.setBeautyLevel(beautyStep);
            filterList.add(beautyFilter);
        }

        //NUM102 使用镜像着色器
        if (filterType == FilterType.NUM102) {
            // Here NUM102 mirrors along x. The left half samples 0.75 - x and the right half x -
            // 0.25, both from the middle band 0.25 to 0.75, where applyFilters mirrors along y
            // instead.
            String mFragmentShader = "varying highp vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform lowp float mirrorType;\n" +
                    "uniform lowp float mixturePercent;\n" +
                    "void main(){"
                    + "   highp vec2 textureCoordinateM = textureCoordinate;"
                    + "textureCoordinateM.x = -0.25 + textureCoordinate.x;"
                    + "   if(textureCoordinate.x < 0.5){"
                    + "textureCoordinateM.x = 0.75- textureCoordinate.x;}"
                    + "\thighp vec4 textureColor = texture2D(inputImageTexture, textureCoordinateM);" +
                    "   gl_FragColor = textureColor;" +
                    "}";
            currentFilter = new GPUImageShaderFilter(mFragmentShader);
        } else {
            currentFilter = FilterFactory.createFilter(filterType, context);
        }
        if (filterType != FilterType.NUM101 && filterType != FilterType.NUM102) {
            GPUImagePresetFilter filter = (GPUImagePresetFilter) currentFilter;
            filter.setIntensity(intensity);
        }
        filterList.add(currentFilter);

        filterGroup = new GPUImageFilterGroup(filterList);
        return filterGroup;
    }
}
