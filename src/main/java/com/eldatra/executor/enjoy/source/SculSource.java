package com.eldatra.executor.enjoy.source;

/**
 * 服务端模板，与应用模板同样读取
 */
public class SculSource extends TemplateSource {
}
