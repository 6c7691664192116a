/*
 * Declares settings on top of the internationalized window configuration: a read-write table
 * columns string, a read-only face detection query URL and a read-write thread count.
 */
package com.daldavia.applications.libmorphing.configuration;

import com.daldavia.applications.common.configuration.application.InternationalizedWindowConfiguration;

public interface MorphingApplicationConfiguration extends InternationalizedWindowConfiguration
{
    String getTableColumnsString();

    void setTableColumnsString(String tableColumnsString);

    String getUrlForFaceDetectionQuery();

    int getNumThreads();

    void setNumThreads(int value);
}
