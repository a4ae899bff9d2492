package com.gallavio.client.source;

import com.gallavio.client.storage.TableRow;

public interface ScaleResolver {
    ScaleInfo resolveScale(TableRow record, boolean save, ScaleInfo info);
    ScaleInfo resolveDefaultScale(TableRow record, boolean save, ScaleInfo info);
}
