// Stand-in for the maker's base-service module (kd.epm.epbs.common): lets the client download a file.
package kd.epm.epbs.common.excelimport;

import kd.bos.form.IFormView;

public class POIUtils {

    public static void downloadFile(IFormView view, String url) {
        view.download(url);
    }
}
