/*
 * Contract for a step that reads one NLPFile and writes another.
 */
package dorvefen.nlp.common.services.pipeline;

import dorvefen.nlp.common.NLPFile;

public interface IPipelineable {
    void handle(NLPFile input, NLPFile output) throws Exception;
}
