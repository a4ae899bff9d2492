/*
 * Contract for saving a media set on the server, either from a label or from item ids with a
 * description.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.source.Label;

import app.shared.domain.label.LabelLinkResult;

import java.util.List;

public interface MediaSetService {

    LabelLinkResult saveMediaSetForLabel(Label aLabel);

    LabelLinkResult saveMediaSetForItems(List<String> theItems, String aDescription);

}
