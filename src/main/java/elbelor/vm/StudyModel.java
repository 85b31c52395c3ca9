package elbelor.vm;

import java.util.ArrayList;

import elbelor.dcm.DcmDataSet;

/**
 * A study: its series images.
 */
public class StudyModel {

    /**
     * The study's images in order.
     */
    public static class SeriesImages extends ArrayList<SeriesImageModel> {
        private static final long serialVersionUID = 1L;

        /**
         * The data set of the first image, or null when there is none.
         */
        public DcmDataSet get1stDs() {
            return isEmpty() ? null : get(0).getDs();
        }
    }

    /**
     * Created with the study and never replaced, so a reference from getSis stays current.
     */
    private final SeriesImages sis = new SeriesImages();

    public SeriesImages getSis() {
        return sis;
    }
}
