package com.eldatra.executor.enjoy;

import com.jfinal.template.ext.directive.RenderDirective;

/**
 * #block(name)：以当前变量渲染同一引擎的模板
 */
public class TemplateBlockDirective extends RenderDirective {
}
