package com.ellarel.frank.frameworks;

import java.nio.file.Path;

/**
 * This class has been created to help with unsupported targets.
 */
public class DummyTarget extends BuildTarget
{

    @Override
    public BuildTargetType getType()
    {
        return BuildTargetType.UNKNOWN;
    }

    public DummyTarget(String _name, Path _target, String _buildDir, String _dsaName, Path _summary)
    {
        super(_name, _target, _buildDir, _dsaName, _summary);
    }
}
