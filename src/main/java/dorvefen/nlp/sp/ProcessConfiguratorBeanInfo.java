/*
 * Supplies bean tools with ProcessConfigurator's descriptor, naming ProcessConfiguratorCustomizer
 * as its customizer.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.sp.ui.ProcessConfiguratorCustomizer;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class ProcessConfiguratorBeanInfo extends SimpleBeanInfo {

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(ProcessConfigurator.class, ProcessConfiguratorCustomizer.class);
    }

    
}
