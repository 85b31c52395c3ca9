/*
 * Finds crop rectangles for an image by comparing brightness and colour along rows and columns.
 * autoCrop_v2 copies the first three raster bands into [x][y] grids and min-filters the first
 * grid. For each of the four edges, an oldCrop_* scan then finds a uniform line near the centre.
 * That line's index becomes the `end` bound for the matching newCrop_* scan, which picks the
 * sharpest drop in line sums of the filtered grid. isDualImage finally checks for a strong
 * vertical edge near the middle of the result and, if it finds one, splits the rectangle into left
 * and right halves.
 */
package mview.plugin.mod;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import elbelor.geom.Rc;

/**
 * トリミング関連 Algorithm
 */
public class CropTool {


    /** MIN Filter */
    private int[][] 	min_filter( int data[][], int w, int h ){

        // The result has the same [x][y] layout as the input, and each cell is filled from
        // get_min; the input grid is only read.
        int[][] ret = new int[w][h];

        for( int j=0, i=0; j<h; j++ ){
            for( i=0; i<w; i++ ){
                ret[i][j] = get_min( data, w, h, i, j );
            }
        }
        return ret;
    }

    /**
     * The window covers rows y-1 and y (the loop bound excludes y+1) and columns x-1 to x+1,
     * clipped at the image border, so it holds at most six cells. The start value 1000 acts as a
     * ceiling: if every cell in the window exceeds 1000, the result is 1000.
     */
    private int			get_min( int data[][], int w, int h, int x, int y ){
        int min = 1000;
        int window_size = 1;


        for( int j=y-window_size, i=0; j<y+window_size; j++ ){
            for( i=x-window_size; i<=x+window_size; i++ ){
                if( 0<=i && 0<=j && i<w && j<h ){
                    if( data[i][j] <= min ){
                        min = data[i][j];
                    }
                }
            }
        }
        return min;
    }




    /**
     * 上下クロップ　縦方向の合計最小値を探索
     */

    private int		newCrop_y1( int[][] data, int w, int h , int end ){


        // Rows are walked upward from h/2, and each row of the filtered grid is summed. The
        // candidate is the row whose sum falls most below the sum of the row just under it. `end`
        // is the last row visited; if the walk never reaches it, the walk runs to row 0.
        int sum_save = 0;
        int min_diff = 1000000;
        int min_diff_index = -1;

        int min_diff_index_save = -1;


        int min_diff_sum = 1000000;

        for( int j=h/2; j>=0; j-- ){

            int sum = 0;
            for( int i=0; i<w; i++ ){
                sum += data[i][j];
            }

            int diff = sum - sum_save;

            // The first row has no predecessor, so its diff is forced to 0. Because min_diff
            // starts at 1000000, that first row always becomes the first candidate.
            if( j == h/2 ){
                diff = 0;
            }

            sum_save = sum;


            // Once a row sum falls under 70% of the sum at the current candidate, and the scan has
            // moved more than 20 rows up past it, the search restarts so a darker band further out
            // can win.
            if( min_diff_sum * 0.7 > sum && min_diff_index-20 > j ){
                min_diff = 1000000;
                min_diff_index = -1;

                min_diff_sum = 1000000;
            }

            // The comparison is strict, so on equal drops the row nearer the centre stays the
            // candidate.
            if( min_diff > diff  ){
                min_diff = diff;

                // A candidate more than 50 rows above the previous one keeps that previous one as a
                // fallback in min_diff_index_save.
                if( min_diff_index-j > 50 ){
                    min_diff_index_save = min_diff_index;
                }

                min_diff_index = j;

                min_diff_sum = sum;

            }

            // The break comes after the row has been evaluated, so the `end` row itself can still
            // become the candidate.
            if( j == end ){
                break;
            }
        }

        // The primary band is rows index-5 to index-2, just above the candidate, with both bounds
        // clamped at 0. For example, a candidate at 3 gives ps=0 and pe=1, so two rows are
        // averaged.
        int ps = min_diff_index-5;
        ps = ps > 0 ? ps : 0;

        int pe = min_diff_index-2;
        pe = pe > 0 ? pe : 0;

        // When there is no fallback (-1), ss and se both clamp to 0. The secondary average then
        // comes from row 0, but the check below ignores it.
        int ss = min_diff_index_save-5;
        ss = ss > 0 ? ss : 0;

        int se = min_diff_index_save-2;
        se = se > 0 ? se : 0;

        int primary = avr_y( data,w,h,ps,pe );
        int secondary = avr_y( data,w,h,ss,se );


        // The fallback wins when its band is at most about 20% brighter. For example, primary 500
        // and secondary 550 gives 550 < 600, so the fallback row is returned.
        if( secondary < primary*1.2 && min_diff_index_save != -1 ){
            min_diff_index = min_diff_index_save;
        }

        // If the band above the chosen row averages over 10000 per row, the top edge is set to 0
        // and everything above the centre is kept.
        if( primary > 10000 ){
            min_diff_index = 0;
        }

        return min_diff_index;
    }

    /**
     * This mirrors newCrop_y1 but walks downward from h/2 toward `end`, which comes from
     * oldCrop_y2.
     */
    private int		newCrop_y2( int[][] data, int w, int h, int end ){

        int sum_save = 0;
        int min_diff = 1000000;
        int min_diff_index = -1;

        int min_diff_index_save = -1;

        int min_diff_sum = 1000000;

        for( int j=h/2; j<h; j++ ){

            int sum = 0;
            for( int i=0; i<w; i++ ){
                sum += data[i][j];
            }

            int diff = sum - sum_save;

            if( j == h/2 ){
                diff = 0;
            }

            sum_save = sum;


            if( min_diff_sum * 0.7 > sum && min_diff_index+20 < j   ){
                min_diff = 1000000;
                min_diff_index = -1;

                min_diff_sum = 1000000;
            }

            if( min_diff > diff  ){
                min_diff = diff;

                // While min_diff_index is -1 (at the start or after a reset), this test reads j+1
                // > 50. So for j of 50 or more, the fallback becomes -1.
                if( j-min_diff_index > 50 ){
                    min_diff_index_save = min_diff_index;
                }

                min_diff_index = j;

                min_diff_sum = sum;

            }

            if( j == end ){
                break;
            }
        }

        // The bands here are rows index+2 to index+5, just below each row, clamped at h-1.
        int ps = min_diff_index+2;
        ps = ps < h-1 ? ps : h-1;

        int pe = min_diff_index+5;
        pe = pe < h-1 ? pe : h-1;

        int ss = min_diff_index_save+2;
        ss = ss < h-1 ? ss : h-1;

        int se = min_diff_index_save+5;
        se = se < h-1 ? se : h-1;

        int primary = avr_y( data,w,h,ps,pe );
        int secondary = avr_y( data,w,h,ss,se );


        if( secondary < primary*1.2 && min_diff_index_save != -1 ){
            min_diff_index = min_diff_index_save;
        }

        // A bright band below the chosen row makes the bottom edge the last row, h-1.
        if( primary > 10000 ){
            min_diff_index = h-1;
        }

        return min_diff_index;
    }


    /**
     * 左右クロップ　横方向の輝度値総和の最小値を探索
     */

    private int			newCrop_x1( int[][] data, int w, int h, int end ){


        // This works like newCrop_y1, but on column sums, walking leftward from 40% of the width.
        // For example, w=1000 starts the walk at column 400.
        int sum_save = 0;
        int min_diff = 1000000;
        int min_diff_index = -1;

        int min_diff_index_save = -1;


        int min_diff_sum = 1000000;

        int start_index = (int) (w*0.4);

        for( int j=start_index; j>=0; j-- ){

            int sum = 0;
            for( int i=0; i<h; i++ ){
                sum += data[j][i];
            }

            int diff = sum - sum_save;

            if( j == start_index ){
                diff = 0;
            }

            sum_save = sum;


            if( min_diff_sum * 0.7 > sum && min_diff_index-20 > j ){
                min_diff = 1000000;
                min_diff_index = -1;

                min_diff_sum = 1000000;
            }

            if( min_diff > diff  ){
                min_diff = diff;

                if( min_diff_index-j > 50 ){
                    min_diff_index_save = min_diff_index;
                }

                min_diff_index = j;

                min_diff_sum = sum;

            }

            if( j == end ){
                break;
            }

        }

        int ps = min_diff_index-5;
        ps = ps > 0 ? ps : 0;

        int pe = min_diff_index-2;
        pe = pe > 0 ? pe : 0;

        int ss = min_diff_index_save-5;
        ss = ss > 0 ? ss : 0;

        int se = min_diff_index_save-2;
        se = se > 0 ? se : 0;

        int primary = avr_x( data,w,h,ps,pe );
        int secondary = avr_x( data,w,h,ss,se );


        // The same 20% rule as in newCrop_y1 lets an outer fallback column replace the candidate.
        if( secondary < primary*1.2 && min_diff_index_save != -1 ){
            min_diff_index = min_diff_index_save;
        }

        // A bright band to the left of the chosen column sets the left edge to 0.
        if( primary > 10000 ){
            min_diff_index = 0;
        }



        return min_diff_index;
    }

    /**
     * This mirrors newCrop_x1, walking rightward from half the width toward `end`, which comes
     * from oldCrop_x2.
     */
    private int			newCrop_x2( int[][] data, int w, int h, int end ){


        int sum_save = 0;
        int min_diff = 1000000;
        int min_diff_index = -1;

        int min_diff_index_save = -1;


        int min_diff_sum = 1000000;

        int start_index = (int) (w*0.5);

        for( int j=start_index; j<w; j++ ){

            int sum = 0;
            for( int i=0; i<h; i++ ){
                sum += data[j][i];

            }

            int diff = sum - sum_save;

            if( j == start_index ){
                diff = 0;
            }

            sum_save = sum;


            if( min_diff_sum * 0.7 > sum && min_diff_index+20 < j  ){
                min_diff = 1000000;
                min_diff_index = -1;

                min_diff_sum = 1000000;
            }

            if( min_diff > diff  ){
                min_diff = diff;

                if( j-min_diff_index > 50 ){
                    min_diff_index_save = min_diff_index;
                }

                min_diff_index = j;

                min_diff_sum = sum;

            }

            if( j == end ){
                break;
            }
        }

        int ps = min_diff_index+2;
        ps = ps < w-1 ? ps : w-1;

        int pe = min_diff_index+5;
        pe = pe < w-1 ? pe : w-1;

        int ss = min_diff_index_save+2;
        ss = ss < w-1 ? ss : w-1;

        int se = min_diff_index_save+5;
        se = se < w-1 ? se : w-1;



        int primary = avr_x( data,w,h,ps,pe );
        int secondary = avr_x( data,w,h,ss,se );

        if( secondary < primary*1.2 && min_diff_index_save != -1 ){
            min_diff_index = min_diff_index_save;
        }


        if( primary > 10000 ){
            // A bright band to the right of the chosen column sets the right edge to the last
            // column.
            min_diff_index = w-1;
        }

        return min_diff_index;
    }


    /**
     * Returns the mean column sum over columns start to end inclusive, using integer division.
     * Callers clamp so that start ≤ end; equal bounds give a divisor of 1.
     */
    private	int		avr_x( int[][] data, int w, int h, int start, int end ){

        int sum = 0;
        for( int j=start; j<=end; j++ ){
            for( int i=0; i<h; i++ ){
                sum += data[j][i];
            }
        }

        return sum/(end-start+1);
    }

    /**
     * This is the row counterpart of avr_x: the mean row sum over rows start to end inclusive.
     */
    private	int		avr_y( int[][] data, int w, int h, int start, int end ){

        int sum = 0;
        for( int j=start; j<=end; j++ ){
            for( int i=0; i<w; i++ ){
                sum += data[i][j];
            }
        }

        return sum/(end-start+1);
    }


    /**
     * 上下クロップ　
     */
    private int	oldCrop_y1( int[][] val_r,int[][] val_g,int[][] val_b,int w, int h ){

        // Rows are walked upward from h/2, and each row is sampled at nine points between 40% and
        // 60% of the width. The first row where all nine samples share one RGB value marks the
        // boundary. The top edge is placed one row below that row, then moved up a 5-row margin.
        int y1 = 0;

        int[] curc = new int[3];
        int[] oldc = new int[3];

        double[] checkPos = {0.4, 0.425,0.45,0.475,0.5,0.525,0.55,0.575,0.6};

        for( int y=h/2; y>=0; y-- ){

            if( y==0 ){
                y1 = y;
                break;
            }

            int matchCount = 0;

            for( int i=0; i<checkPos.length; i++ ){

                curc[0] = val_r[(int)(w*checkPos[i])][y];
                curc[1] = val_g[(int)(w*checkPos[i])][y];
                curc[2] = val_b[(int)(w*checkPos[i])][y];

                if (i == 0) {
                    oldc[0] = curc[0];
                    oldc[1] = curc[1];
                    oldc[2] = curc[2];
                }else {

                    // Each sample is compared with the first sample of the row, not with its
                    // neighbour, because oldc is set only when i is 0.
                    if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
                        matchCount++;
                }
            }

            // A row qualifies only when all eight later samples match the first one.
            if( matchCount >= checkPos.length-1 ){
                y1 = y+1;
                break;
            }
        }

        // For example, a uniform row at y=30 gives y1=31 and a return value of 26. If the walk
        // reaches row 0, the result is 0.
        return y1 < 5 ? 0 : y1-5;
    }

    /**
     * This mirrors oldCrop_y1, walking downward from h/2; the bottom edge goes one row above the
     * uniform row plus a 5-row margin.
     */
    private int	oldCrop_y2( int[][] val_r,int[][] val_g,int[][] val_b,int w, int h ){

        int y2 = 0;

        int[] curc = new int[3];
        int[] oldc = new int[3];

        double[] checkPos = {0.4, 0.425,0.45,0.475,0.5,0.525,0.55,0.575,0.6};

        for( int y=h/2; y<h; y++ ){

            if( y==h-1 ){
                y2 = y;
                break;
            }

            int matchCount = 0;

            for( int i=0; i<checkPos.length; i++ ){

                curc[0] = val_r[(int)(w*checkPos[i])][y];
                curc[1] = val_g[(int)(w*checkPos[i])][y];
                curc[2] = val_b[(int)(w*checkPos[i])][y];

                if (i == 0) {
                    oldc[0] = curc[0];
                    oldc[1] = curc[1];
                    oldc[2] = curc[2];
                }else {

                    if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
                        matchCount++;
                }

            }

            if( matchCount >= checkPos.length-1 ){
                y2 = y-1;
                break;
            }
        }

        // For example, with h=600 and a uniform row at 550, y2 is 549 and the return value is 554.
        // If the walk reaches h-1, then y2 exceeds h-5 and h-1 is returned.
        return y2 > h-5 ? h-1 : y2+5;
    }

    /**
     * 左右クロップ
     */

    private int oldCrop_x1( int[][] val_r,int[][] val_g,int[][] val_b, int w, int h ){

        // This is the column version of oldCrop_y1: it walks left from w/2 and samples each column
        // at 40% to 60% of the height.
        int x1 = 0;


        int[] curc = new int[3];
        int[] oldc = new int[3];

        double[] checkPos = {0.4, 0.425,0.45,0.475,0.5,0.525,0.55,0.575,0.6};

        for( int x=w/2;x>=0;x-- ){

            if( x==0 ){
                x1 = x;
                break;
            }


            int matchCount = 0;

            for( int i=0; i<checkPos.length; i++ ){

                curc[0] = val_r[x][(int)(h*checkPos[i])];
                curc[1] = val_g[x][(int)(h*checkPos[i])];
                curc[2] = val_b[x][(int)(h*checkPos[i])];

                if (i == 0) {
                    oldc[0] = curc[0];
                    oldc[1] = curc[1];
                    oldc[2] = curc[2];
                }else {

                    if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
                        matchCount++;
                }
            }

            if( matchCount >= checkPos.length-1 ){
                x1 = x+1;
                break;
            }
        }

        // The result is the column right of the uniform column minus a 5-column margin, floored at
        // 0.
        return x1 < 5 ? 0 :  x1-5;
    }

    private int oldCrop_x2( int[][] val_r,int[][] val_g,int[][] val_b, int w, int h ){

        // This mirrors oldCrop_x1, walking right from w/2; the result is the column left of the
        // uniform column plus 5, or w-1 near the edge.
        int x2 = 0 ;


        int[] curc = new int[3];
        int[] oldc = new int[3];

        double[] checkPos = {0.4, 0.425,0.45,0.475,0.5,0.525,0.55,0.575,0.6};

        for( int x=w/2;x<w;x++ ){

            if( x==w-1 ){
                x2 = x;
                break;
            }

            int matchCount = 0;

            for( int i=0; i<checkPos.length; i++ ){

                curc[0] = val_r[x][(int)(h*checkPos[i])];
                curc[1] = val_g[x][(int)(h*checkPos[i])];
                curc[2] = val_b[x][(int)(h*checkPos[i])];

                if (i == 0) {
                    oldc[0] = curc[0];
                    oldc[1] = curc[1];
                    oldc[2] = curc[2];
                }else {

                    if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
                        matchCount++;
                }
            }

            if( matchCount >= checkPos.length-1 ){
                x2 = x-1;
                break;
            }
        }

        return x2 > w-5 ? w-1 : x2+5;
    }


    /**
     * Every tenth row of the rectangle is sampled. In each sampled row, the column with the
     * largest RGB jump from its left neighbour is found within 200 pixels of the rectangle's
     * middle column. The method returns 2 when one such column dominates and lies near that
     * middle; otherwise it returns 1.
     */
    private int isDualImage( int[][] val_r,int[][] val_g,int[][] val_b, int w, int h,Rc rc ){

        int sectionCount = 1;

        int[] curc = new int[3];
        int[] oldc = new int[3];


        int x1 = (int)rc.x;
        int x2 = (int) (rc.x + rc.w);
        int y1 = (int)rc.y;
        int y2 = (int) (rc.y + rc.h);


        List<Integer> listMaxDiffPosX = new ArrayList<Integer>();


        int midX = x1 + (x2 - x1)/2;
        // The window is clamped to the image, and because the loop runs while x < midX2, the last
        // column of the window is never read.
        int midX1 = midX - 200;
        int midX2 = midX + 200;

        if( midX1 < 0 )	midX1 = 0;
        if( midX2 >= w )	midX2 = w-1;

        int iy = 0;
        // iy counts the sampled rows, and listMaxDiffPosX holds one entry per sampled row; the
        // entry stays -1 when no jump is measured.
        for( int y=y1; y<y2; y=y+10 ){


            int maxDiff = 0;
            listMaxDiffPosX.add(-1);

            oldc[0] = 0;
            oldc[1] = 0;
            oldc[2] = 0;

            for( int x=midX1; x<midX2; x++ ){

                curc[0] = val_r[x][y];
                curc[1] = val_g[x][y];
                curc[2] = val_b[x][y];

                // A jump is measured only when all three channels of the previous pixel are
                // non-zero. The first pixel of each row is skipped because oldc was just reset to
                // zeros.
                if( oldc[0] != 0 && oldc[1] != 0 && oldc[2] != 0 ){

                    int diff = Math.abs( curc[0] - oldc[0] ) +
                            Math.abs( curc[1] - oldc[1] ) +
                            Math.abs( curc[2] - oldc[2] );

                    // The comparison is strict, so on equal jumps the leftmost column is kept.
                    if( diff > maxDiff ){
                        maxDiff = diff;
                        listMaxDiffPosX.set(iy,x);
                    }
                }

                oldc[0] = curc[0];
                oldc[1] = curc[1];
                oldc[2] = curc[2];
            }
            iy++;
        }

        HashMap<Integer,Integer> mapMaxPos = new HashMap<Integer,Integer>();
        for( Integer posX : listMaxDiffPosX ){

            // The first sighting of a column stores 0, so each stored value is one less than how
            // often that column occurred.
            int iVal = mapMaxPos.get(posX)!=null ? mapMaxPos.get(posX)+1 : 0;
            mapMaxPos.put(posX, iVal);
        }

        int maxPosCount = 0;
        int maxPos = 0;
        // Because the comparison is strict and starts from 0, a column seen only once never wins.
        // Among equal counts, the winner depends on HashMap iteration order.
        for( int iKey : mapMaxPos.keySet() ){
            if( mapMaxPos.get(iKey) > maxPosCount ){
                maxPosCount = mapMaxPos.get(iKey);
                maxPos = iKey;
            }
        }

        sectionCount = 1;
        // For example, with 50 sampled rows the stored value must exceed 15, so at least 17 rows
        // must agree. The column must also lie within 10 pixels of midX.
        if( maxPosCount > iy*0.3 ){
            if( Math.abs( maxPos-midX) < 10 ){
                sectionCount = 2;
            }
        }

        return sectionCount;
    }




    /**
     * AutoCrop ver.2 実装
     * @param bi
     */
    public List<Rc> autoCrop_v2( BufferedImage bi,boolean cropActivate ){

        // Returns one rectangle, or two side-by-side rectangles when a split is detected. When
        // cropping is off, it returns the full image.
        List<Rc> listRc = new ArrayList<Rc>();

        // The 400×300 size is replaced by the image size below, so the early return yields the
        // whole image.
        Rc rc = new Rc(0,0,400,300);

        int w = bi.getWidth();
        int h = bi.getHeight();

        rc.w = w;
        rc.h = h;

        //トリミング機能OFFの場合は即返す
        if( !cropActivate ) {
            listRc.add(rc);
            return listRc;
        }



        Raster raster = bi.getRaster();

        int[][] data_o1 = new int[w][h];
        int[][] data_o2 = new int[w][h];
        int[][] data_o3 = new int[w][h];

        // Room for every band of the raster, such as an alpha band; only the first three are read.
        int[] curc = new int[Math.max(3, raster.getNumBands())];

        // Bands 0, 1 and 2 are copied into [x][y] grids, the layout every helper indexes.
        for( int j=0; j<h; j++ ){
            for( int i=0; i<w; i++ ){
                curc = raster.getPixel( i,j,curc );

                data_o1[i][j] = curc[0];
                data_o2[i][j] = curc[1];
                data_o3[i][j] = curc[2];
            }
        }

        // Only band 0 is min-filtered. That grid feeds the newCrop scans, while the raw grids feed
        // the oldCrop scans and isDualImage.
        int[][] data_m1 = min_filter( data_o1,w,h );

        // 上下処理
        int y1_tmp = oldCrop_y1( data_o1,data_o2,data_o3,w,h );

        // A rough top edge at or below one third of the height is discarded, so newCrop_y1 then
        // walks all the way to row 0.
        y1_tmp = y1_tmp < h/3 ? y1_tmp : 0;

        // The rough edge is passed as `end`, which caps how far the refined scan walks.
        int y1 = newCrop_y1( data_m1,w,h,y1_tmp );

        int y2_tmp = oldCrop_y2( data_o1,data_o2,data_o3,w,h );
        int y2 = newCrop_y2( data_m1,w,h,y2_tmp );


        // 左右処理
        int x1_tmp = oldCrop_x1( data_o1,data_o2,data_o3,w,h );
        int x1 = newCrop_x1( data_m1,w,h, x1_tmp );

        int x2_tmp = oldCrop_x2( data_o1,data_o2,data_o3,w,h );
        int x2 = newCrop_x2( data_m1,w,h,x2_tmp );

        // The rectangle is built from the four refined edges before the split check, because
        // isDualImage measures around its middle.
        rc.x = x1;
        rc.y = y1;
        rc.w = x2-x1;
        rc.h = y2-y1;

        int sectionCount = isDualImage( data_o1,data_o2,data_o3,w,h,rc );
        if( sectionCount == 2 ){

            // The rectangle is split into equal halves using integer division. For example, x1=0
            // and x2=1001 give two 500-wide halves, the second starting at x=500.
            rc.w = (x2-x1)/2;
            Rc rc2 = new Rc(x1+(x2-x1)/2, y1, (x2-x1)/2, y2-y1 );

            // Each half's height is capped at its width.
            rc.h = rc.h > rc.w ? rc.w : rc.h;
            rc2.h = rc2.h > rc2.w ? rc2.w : rc2.h;

            listRc.add(rc);
            listRc.add(rc2);
        }else{
            // In the single case, the height is likewise capped at the width.
            rc.h = rc.h > rc.w ? rc.w : rc.h;
            listRc.add(rc);
        }

        return listRc;
    }
}
