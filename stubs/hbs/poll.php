pan_left
tilt_up
