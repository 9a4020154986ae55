package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class BinaryContainer extends BuildTarget {

    // Abstract methods from BuildTarget

    // Get the type of this build target
    @Override
    public BuildTargetType getType() { return BuildTargetType.BINARY_CONTAINER; }


    // Get a copy of the list of kernels in the binary container
    public List<Kernel> getKernels() { return new ArrayList<Kernel>(m_kernels); }


    // Get the input binary container (from the system linker), if any
    // Return: the system linker container (if it exists), else null
    public BinaryContainer getInputBinaryContainer() {
        return m_inputBinaryContainer;
    }


    // Get the compute unit names for the specified kernel
    public List<String> getComputeUnitNames(String _kernelName) {
        Kernel k = findKernel(_kernelName);
        if (k == null) {
            return null;
        }

        return k.getCuNames();
    }


    // Get the number of compute units for the specified kernel
    public int getComputeUnitCount(String _kernelName) {
        Kernel k = findKernel(_kernelName);
        if (k == null) {
            return -1;
        }

        return k.getCuNames().size();
    }


    private List<Kernel> m_kernels = new ArrayList<Kernel>();       // Kernels in this container
    private BinaryContainer m_inputBinaryContainer = null;          // System linker binary container,
                                                                    // if it exists
    public BinaryContainer(String _name, Path _target, String _buildDir, String _dsaName, 
            Path _summary) {
        super(_name, _target, _buildDir, _dsaName, _summary);
    }


    // Find a kernel by name.  Return null if no such kernel exists.
    public Kernel findKernel(String _kernelName) {
        for (Kernel kernel: m_kernels) {
            if (kernel.getName().equals(_kernelName)) {
                return kernel;
            }
        }
        return null;
    }

    // Remove a kernel from the container.  Return the removed kernel, or null if
    // no kernel was removed.
    Kernel removeKernel(String _kernelName) {
        Kernel kernel = findKernel(_kernelName);
        if (kernel != null) {
            m_kernels.remove(kernel);
        }
        return kernel;
    }

    // Add the specified kernel to the list of kernels for this container
    // Return: the newly added kernel, or the existing kernel with the same name
    Kernel addKernel(Kernel _kernel) {
        Kernel kernel = findKernel(_kernel.getName());
        if (kernel != null) {
            // It's already in the list
            return kernel;
        }

        m_kernels.add(_kernel);
        _kernel.setTraceLevel(m_traceLevel);
        return _kernel;
    }


    // Set the system linker binary container as the input container for this 
    // system linker
    void setInputBinaryContainer(BinaryContainer _input) {
        m_inputBinaryContainer = _input;
    }


    @Override
    public void resetData() {
        super.resetData();

        for (Kernel kernel: m_kernels) {
            kernel.resetData();
        }
    }

}
