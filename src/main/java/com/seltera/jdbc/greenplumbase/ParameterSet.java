package com.seltera.jdbc.greenplumbase;

/**
 * The parameters of one execution: input slots, OUT slots and the described types. Copies made
 * for batch entries share the described types.
 */
public class ParameterSet {

    public ParameterSlot[] inputs;
    public ParameterSlot[] outputs;
    private final ParameterMetadata[] metadata;

    public ParameterSet(final int size) {
        this.inputs = new ParameterSlot[size];
        this.outputs = new ParameterSlot[size];
        this.metadata = new ParameterMetadata[size];
    }

    public ParameterSet(final ParameterSet source) {
        this.inputs = source.inputs.clone();
        this.outputs = source.outputs.clone();
        this.metadata = source.metadata;
    }

    public int size() {
        return inputs.length;
    }

    public ParameterMetadata getMetadata(final int index) {
        return metadata[index];
    }

    public void setMetadata(final int index, final ParameterMetadata parameterMetadata) {
        metadata[index] = parameterMetadata;
    }
}
