// Stand-in for the host's macro, implemented by the plugin.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {

    enum BodyType { NONE }

    enum OutputType { BLOCK }

    String execute(Map<String, String> parameters, String body, ConversionContext context);

    BodyType getBodyType();

    OutputType getOutputType();
}
